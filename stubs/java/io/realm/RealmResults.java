// Stand-in for Realm's io.realm.RealmResults (Realm's store is an Android native library that
// cannot run here): the rows a query found.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The stored objects that matched a {@link RealmQuery}, in the order they were first written.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> rows) {
        super(rows);
    }
}
