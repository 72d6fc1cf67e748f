// Stand-in for Realm's io.realm.annotations.PrimaryKey (Realm's store is an Android native library
// that cannot run here): marks the field whose value identifies a row of the in-memory Realm.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field that identifies a row: writing a row whose key is stored already replaces that row.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
