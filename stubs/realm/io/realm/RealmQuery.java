/*
 * Stand-in for Realm's query (see Realm.java): equality conditions on fields, where a dotted path
 * such as "machine.id" follows a link.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query over the shared store whose equality conditions are checked against each row on every
 * read.
 */
public class RealmQuery<E extends RealmObject> {

    final Realm realm;
    private final Class<E> clazz;
    private final Map<String, String> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldPath, String value) {
        conditions.put(fieldPath, value);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> rows = rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The stored objects that meet every condition, read now. */
    List<E> rows() {
        realm.checkOpen();
        List<E> rows = new ArrayList<>();
        synchronized (Realm.class) {
            for (RealmObject row : Realm.rows(clazz)) {
                if (matches(row)) {
                    rows.add(clazz.cast(row));
                }
            }
        }
        return rows;
    }

    private boolean matches(Object row) {
        for (Map.Entry<String, String> condition : conditions.entrySet()) {
            Object value = row;
            for (String name : condition.getKey().split("\\.")) {
                value = value == null ? null : read(value, name);
            }
            // Compares values as text, so "5" matches an int field holding 5, where Realm's string
            // equalTo on a non-string field throws.
            if (value == null ? condition.getValue() != null : !value.toString().equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static Object read(Object object, String name) {
        for (Field field : Realm.fields(object.getClass())) {
            if (field.getName().equals(name)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getSimpleName());
    }
}
