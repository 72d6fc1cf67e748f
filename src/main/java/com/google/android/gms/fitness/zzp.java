/*
 * Call run against the sensors client. It looks up the listener tied to the stored holder and, if
 * one exists, sends it to the remote service in a zzar request, with null in its second slot, and
 * a callback that completes the task source.
 */
package com.google.android.gms.fitness;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zzci;
import com.google.android.gms.common.api.internal.zzck;
import com.google.android.gms.common.api.internal.zzdn;
import com.google.android.gms.fitness.request.zzal;
import com.google.android.gms.fitness.request.zzan;
import com.google.android.gms.fitness.request.zzar;
import com.google.android.gms.internal.zzbwh;
import com.google.android.gms.internal.zzbxs;
import com.google.android.gms.internal.zzcac;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzp
  extends zzdn
{
  private zzci zzgpb;
  
  zzp(SensorsClient sensorsClient, zzck key, zzci holder)
  {
    // Only the key goes to the superclass. The SensorsClient argument is not stored.
    super(key);
    this.zzgpb = holder;
  }
  
  @Override
  protected final void zzc(Api.zzb apiClient, TaskCompletionSource source)
    throws RemoteException
  {
    zzbwh client = (zzbwh)apiClient;
    zzal listener = zzan.zzaqv().zzd(this.zzgpb);
    // If no listener is found, the task completes with false and there is no remote call.
    if (listener == null) {
      source.setResult(Boolean.valueOf(false));
      return;
    }
    ((zzbxs)client.zzakn()).zza(new zzar(listener, null, zzcac.zzb(source)));
  }
}
