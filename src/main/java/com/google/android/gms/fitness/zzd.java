/*
 * Call run against the BLE client. It looks up the listener tied to the stored holder and, if one
 * exists, sends it to the remote service in a zzbh request whose callback completes the task
 * source.
 */
package com.google.android.gms.fitness;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zzci;
import com.google.android.gms.common.api.internal.zzck;
import com.google.android.gms.common.api.internal.zzdn;
import com.google.android.gms.fitness.request.zzbh;
import com.google.android.gms.internal.zzbve;
import com.google.android.gms.internal.zzbxi;
import com.google.android.gms.internal.zzcac;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzd
  extends zzdn
{
  private zzci zzgpb;
  
  zzd(BleClient bleClient, zzck key, zzci holder)
  {
    // Only the key goes to the superclass. The BleClient argument is not stored.
    super(key);
    this.zzgpb = holder;
  }
  
  @Override
  protected final void zzc(Api.zzb apiClient, TaskCompletionSource source)
    throws RemoteException
  {
    zzbve client = (zzbve)apiClient;
    com.google.android.gms.fitness.request.zza listener = com.google.android.gms.fitness.request.zzd.zzaqt().zzb(this.zzgpb);
    // If no listener is found, there is no remote call and the task completes with false.
    if (listener == null) {
      source.setResult(Boolean.valueOf(false));
      return;
    }
    ((zzbxi)client.zzakn()).zza(new zzbh(listener, zzcac.zzb(source)));
  }
}
