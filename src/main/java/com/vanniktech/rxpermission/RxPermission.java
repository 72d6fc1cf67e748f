package com.vanniktech.rxpermission;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.annotations.CheckReturnValue;

/**
 * Represents a class which is capable of requesting permissions.
 */
public interface RxPermission {

  /**
   * Checks whether the given permission is granted or not.
   *
   * @param permission the permission to check.
   *
   * @return true if the given permission is granted.
   */
  @CheckResult boolean isGranted(@NonNull String permission);

  /**
   * Checks whether the given permission is revoked by policy or not.
   *
   * @param permission the permission to check.
   *
   * @return true if the given permission is revoked by policy.
   */
  @CheckResult boolean isRevokedByPolicy(@NonNull String permission);

  /**
   * Request a single permission.
   * You are responsible for declaring any permissions you request in your Manifest.
   *
   * @param permission the permission to request.
   *
   * @return a single with the permission result.
   */
  @CheckReturnValue @NonNull Single<Permission> request(@NonNull String permission);

  /**
   * Request a set of permissions returning each result. That way you can handle each response individually.
   * You are responsible for declaring any permissions you request in your Manifest.
   *
   * @param permissions the permissions to request.
   *
   * @return an observable with the permissions result.
   */
  @CheckReturnValue @NonNull Observable<Permission> requestEach(@NonNull String... permissions);
}
