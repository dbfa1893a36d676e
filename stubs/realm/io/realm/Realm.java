/*
 * Stand-in for Realm's database, which ships only Android native code and cannot load on the JVM.
 * It keeps the app's objects in memory for the life of the process (one Application), with only
 * the members the app calls. Objects are stored as the model instances themselves, so a setter
 * called inside a transaction changes the stored object. As in Realm, each thread shares one
 * instance that counts its getDefaultInstance calls; once as many close calls have closed it,
 * its queries and results throw IllegalStateException.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one static map from model class to its stored objects, which queries read and which JSON
 * imports and copyToRealm fill; a JSON import merges into a stored object whose primary key
 * matches when both are turned into strings.
 */
public class Realm {

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static Context process;
    private static final ThreadLocal<Realm> threadInstance = new ThreadLocal<>();
    private int references;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** A new application is a new process, so it starts with an empty store. */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != process) {
            process = application;
            store.clear();
            threadInstance.remove();
        }
    }

    /**
     * The configuration is ignored here, so every instance shares the one store whatever name it
     * sets.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() {
        Realm realm = threadInstance.get();
        if (realm == null) {
            realm = new Realm();
            threadInstance.set(realm);
        }
        realm.references++;
        return realm;
    }

    public void close() {
        if (references > 0 && --references == 0) {
            threadInstance.remove();
        }
    }

    void checkOpen() {
        if (references == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (Realm.class) {
            // Realm cancels the transaction when it throws, but this stub has no rollback, so
            // changes made before the exception stay in the store.
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Unmanaged copies of the objects, and of the objects they link, that stay usable after close. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            if (object instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<Object>) object) {
                    list.add(copy(element));
                }
                return (E) list;
            }
            if (!(object instanceof RealmObject)) {
                return object;
            }
            E copy = (E) object.getClass().newInstance();
            for (Field field : fields(object.getClass())) {
                field.set(copy, copy(field.get(object)));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        // Realm throws IllegalStateException for writes outside a transaction and returns a
        // managed copy; this stub accepts any call and stores the given object itself.
        rows(object.getClass()).add(object);
        return object;
    }

    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        try {
            for (int i = 0; i < json.length(); i++) {
                fromJson(clazz, json.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        try {
            return fromJson(clazz, json);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static synchronized List<RealmObject> rows(Class<?> clazz) {
        List<RealmObject> rows = store.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            store.put(clazz, rows);
        }
        return rows;
    }

    static synchronized void delete(RealmObject object) {
        rows(object.getClass()).remove(object);
        object.deleted = true;
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** Finds the stored object with the JSON's primary key, or makes a new one, then sets each field named in the JSON. */
    private static <E extends RealmObject> E fromJson(Class<E> clazz, JSONObject json) throws Exception {
        E object = null;
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class) && json.has(field.getName())) {
                Object key = json.get(field.getName());
                for (RealmObject row : rows(clazz)) {
                    if (String.valueOf(field.get(row)).equals(String.valueOf(key))) {
                        object = clazz.cast(row);
                    }
                }
            }
        }
        if (object == null) {
            object = clazz.newInstance();
            rows(clazz).add(object);
        }
        for (Field field : fields(clazz)) {
            Object value = json.opt(field.getName());
            if (value != null && !(value == JSONObject.NULL && field.getType().isPrimitive())) {
                field.set(object, value(field, value));
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private static Object value(Field field, Object json) throws Exception {
        Class<?> type = field.getType();
        if (json == JSONObject.NULL) {
            return null;
        }
        if (RealmObject.class.isAssignableFrom(type)) {
            return fromJson((Class<RealmObject>) type, (JSONObject) json);
        }
        if (RealmList.class.isAssignableFrom(type)) {
            Class<RealmObject> element = (Class<RealmObject>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            RealmList<RealmObject> list = new RealmList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(element, array.getJSONObject(i)));
            }
            return list;
        }
        if (type == int.class || type == Integer.class) {
            return json instanceof Number ? ((Number) json).intValue() : Integer.parseInt(json.toString());
        }
        if (type == long.class || type == Long.class) {
            return json instanceof Number ? ((Number) json).longValue() : Long.parseLong(json.toString());
        }
        if (type == double.class || type == Double.class) {
            return json instanceof Number ? ((Number) json).doubleValue() : Double.parseDouble(json.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            return json instanceof Boolean ? json : Boolean.parseBoolean(json.toString());
        }
        if (type == String.class) {
            return json.toString();
        }
        throw new JSONException("Unsupported field type " + type + " of " + field.getName());
    }
}
