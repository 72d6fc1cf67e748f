// Stand-in for Realm's io.realm.RealmObject (Realm's store is an Android native library that
// cannot run here): the base of the app's models kept by the in-memory Realm.
package io.realm;

/**
 * A row of the in-memory {@link Realm}. Objects that a query returns are the stored ones (managed):
 * changes to them inside a transaction are the stored values.
 */
public abstract class RealmObject {

    /** The Realm that holds this object, null while it is unmanaged. */
    transient Realm mRealm;

    /** Removes this stored object from its Realm; needs an open transaction. */
    public void deleteFromRealm() {
        if (mRealm == null) {
            throw new IllegalStateException("This object is not stored in a Realm");
        }
        mRealm.delete(this);
    }
}
