// Stand-in for Realm's io.realm.RealmQuery (Realm's store is an Android native library that
// cannot run here): a query over the rows of one model class of the in-memory Realm.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the stored objects of one class by field values, named as in the model class.
 */
public class RealmQuery<E> {

    private final List<E> mRows;

    RealmQuery(List<E> rows) {
        mRows = rows;
    }

    /** Keeps the rows whose field {@code fieldName} equals {@code value}. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<>();
        for (E row : mRows) {
            Object fieldValue = Realm.fieldValue(row, fieldName);
            if (value == null ? fieldValue == null : value.equals(fieldValue)) {
                kept.add(row);
            }
        }
        return new RealmQuery<>(kept);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRows);
    }

    /** The first matching row, or null when none matches. */
    public E findFirst() {
        return mRows.isEmpty() ? null : mRows.get(0);
    }
}
