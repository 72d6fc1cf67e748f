// Stand-in for Realm's io.realm.Realm (Realm's store is an Android native library that cannot run
// here): an in-memory object store with the members the app calls. It lives as long as the process;
// Realm.init starts it empty, as on a fresh install.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default Realm: per model class, the stored objects by primary key (the field marked
 * {@link PrimaryKey}). Writes need an open transaction, as in Realm.
 */
public class Realm {

    private static Realm sDefaultInstance;

    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> mTables = new HashMap<>();
    private boolean mInTransaction;

    /** Starts the default Realm, empty. */
    public static synchronized void init(Context context) {
        sDefaultInstance = new Realm();
    }

    public static synchronized Realm getDefaultInstance() {
        if (sDefaultInstance == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return sDefaultInstance;
    }

    public synchronized <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        ArrayList<E> rows = new ArrayList<>();
        LinkedHashMap<Object, RealmObject> table = mTables.get(clazz);
        if (table != null) {
            for (RealmObject row : table.values()) {
                rows.add(clazz.cast(row));
            }
        }
        return new RealmQuery<>(rows);
    }

    public synchronized void beginTransaction() {
        if (mInTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        mInTransaction = true;
    }

    public synchronized void commitTransaction() {
        if (!mInTransaction) {
            throw new IllegalStateException("No write transaction is open");
        }
        mInTransaction = false;
    }

    public synchronized boolean isInTransaction() {
        return mInTransaction;
    }

    /** Stores a copy of the object, replacing the stored one with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        copyToRealmOrUpdate(object);
    }

    /**
     * Stores the object's values, into the stored object with the same primary key when there is
     * one, and returns that stored object.
     */
    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        LinkedHashMap<Object, RealmObject> table = mTables.get(object.getClass());
        if (table == null) {
            table = new LinkedHashMap<>();
            mTables.put(object.getClass(), table);
        }
        Object key = primaryKey(object);
        RealmObject stored = key == null ? null : table.get(key);
        try {
            if (stored == null) {
                stored = object.getClass().getConstructor().newInstance();
                stored.mRealm = this;
                table.put(key != null ? key : new Object(), stored);
            }
            if (stored != object) {
                for (Field field : fields(object.getClass())) {
                    field.set(stored, field.get(object));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot store " + object.getClass(), e);
        }
        return (E) stored;
    }

    /** Stored objects are shared, so they are always up to date. */
    public void refresh() {
    }

    public void setAutoRefresh(boolean autoRefresh) {
    }

    synchronized void delete(RealmObject object) {
        checkInTransaction();
        LinkedHashMap<Object, RealmObject> table = mTables.get(object.getClass());
        if (table != null && table.values().remove(object)) {
            object.mRealm = null;
        }
    }

    private void checkInTransaction() {
        if (!mInTransaction) {
            throw new IllegalStateException("Changing a Realm needs a write transaction");
        }
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return null;
    }

    /** The value of the model field named {@code name}, as RealmQuery compares it. */
    static Object fieldValue(Object object, String name) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(name)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + name);
    }

    /** The stored fields of a model class: its own non-static, non-transient fields. */
    private static ArrayList<Field> fields(Class<?> clazz) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
