/*
 * Stand-in for Realm's query results (see Realm.java): a live list that reads its query again on
 * each access, so a deleted object leaves it.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.rows().get(index);
    }

    @Override
    public int size() {
        return query.rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return query.rows().iterator();
    }

    @Override
    public Object[] toArray() {
        return query.rows().toArray();
    }

    public boolean deleteAllFromRealm() {
        for (E row : query.rows()) {
            Realm.delete(row);
        }
        return true;
    }
}
