/*
 * Runnable that, when run, passes the service and notification settings captured at construction
 * to the service's access$11500 helper.
 */
package com.google.android.gms.cast;

final class zzy
  implements Runnable
{
  private CastRemoteDisplayLocalService zzepo;
  private CastRemoteDisplayLocalService.NotificationSettings zzepr;
  
  zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings)
  {
    this.zzepo = service;
    this.zzepr = settings;
  }
  
  @Override
  public final void run()
  {
    CastRemoteDisplayLocalService.access$11500(this.zzepo, this.zzepr);
  }
}
