/*
 * An immutable value pairing a permission name with its state, where both are required and the
 * constructor throws NullPointerException naming whichever is null. Equality and hashing use only
 * those two fields. Because equals accepts any Permission, two instances compare equal whenever
 * name() and state() match.
 */
package com.vanniktech.rxpermission;

import androidx.annotation.NonNull;

final class AutoValue_Permission extends Permission {

  private final String name;
  private final Permission.State state;

  AutoValue_Permission(
      String name,
      Permission.State state) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (state == null) {
      throw new NullPointerException("Null state");
    }
    this.state = state;
  }

  @NonNull
  @Override
  public String name() {
    return name;
  }

  @NonNull
  @Override
  public Permission.State state() {
    return state;
  }

  @Override
  public String toString() {
    return "Permission{"
        + "name=" + name + ", "
        + "state=" + state
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Permission) {
      Permission that = (Permission) o;
      return (this.name.equals(that.name()))
           && (this.state.equals(that.state()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The result is ((1 * 1000003) ^ name.hashCode()) * 1000003 ^ state.hashCode(), so both fields
    // and their order affect the result, and equal instances hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= state.hashCode();
    return h$;
  }

}
