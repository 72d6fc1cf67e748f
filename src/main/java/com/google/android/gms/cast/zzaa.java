/*
 * Handles completion of a task that stops the remote display: on failure it logs and reports a
 * session error with status 2202 to the registered callbacks, and on success it logs only. In both
 * cases it then passes null to the service's access$12400 helper.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa
  implements OnCompleteListener<Void>
{
  private CastRemoteDisplayLocalService zzepo;
  
  zzaa(CastRemoteDisplayLocalService service)
  {
    this.zzepo = service;
  }
  
  @Override
  public final void onComplete(@NonNull Task<Void> task)
  {
    if (!task.isSuccessful())
    {
      this.zzepo.zzdv("Unable to stop the remote display, result unsuccessful");
      // The error is reported only when a callbacks object is present; otherwise the failure is
      // only logged.
      if (this.zzepo.zzepa.get() != null) {
        ((CastRemoteDisplayLocalService.Callbacks)this.zzepo.zzepa.get()).onRemoteDisplaySessionError(new Status(2202));
      }
    }
    else
    {
      this.zzepo.zzdv("remote display stopped");
    }
    CastRemoteDisplayLocalService.access$12400(this.zzepo, null);
  }
}
