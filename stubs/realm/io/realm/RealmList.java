/*
 * Stand-in for Realm's to-many link (see Realm.java): a plain list of the linked objects.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
