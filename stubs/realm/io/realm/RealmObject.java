/*
 * Stand-in for Realm's base class of stored models (see Realm.java).
 */
package io.realm;

public abstract class RealmObject {

    transient boolean deleted;

    /** False once the object has been deleted from the store. */
    public boolean isValid() {
        return !deleted;
    }
}
