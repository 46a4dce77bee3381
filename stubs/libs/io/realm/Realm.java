// Stand-in for Realm, whose native library has no JVM build: an in-memory store per process.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A table of model objects per class; copyToRealmOrUpdate matches rows by their @PrimaryKey field.
 */
public class Realm implements Closeable {

    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    /** As in Realm, one write transaction at a time across all threads. */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    /** The files directory the store belongs to, as Realm's file lives in the app's files dir. */
    private static String filesDir;

    /** The store lives in memory; an app with another files directory (a new install) starts empty. */
    public static void init(Context context) {
        String dir = context.getFilesDir().getPath();
        if (!dir.equals(filesDir)) {
            TABLES.clear();
            filesDir = dir;
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void beginTransaction() {
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        WRITE_LOCK.unlock();
    }

    /** Nothing is held per instance. */
    @Override
    public void close() {
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (TABLES) {
            return new RealmQuery<>(clazz, new ArrayList<>((List<E>) table(clazz)));
        }
    }

    /** Stores a copy of object and returns that stored copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        E row = newRow(object);
        synchronized (TABLES) {
            table(object.getClass()).add(row);
        }
        return row;
    }

    /**
     * Overwrites the stored row whose primary key equals object's, in place, so objects already
     * read see the new values; inserts a copy when there is none. Returns the stored row.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey");
        }
        synchronized (TABLES) {
            for (RealmObject row : table(object.getClass())) {
                if (Objects.equals(read(key, row), read(key, object))) {
                    copyFields(object, row);
                    return (E) row;
                }
            }
            return copyToRealm(object);
        }
    }

    static void remove(RealmObject object) {
        synchronized (TABLES) {
            table(object.getClass()).removeIf(row -> row == object);
        }
    }

    private static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = TABLES.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            TABLES.put(clazz, table);
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E newRow(E object) {
        try {
            E row = (E) object.getClass().getDeclaredConstructor().newInstance();
            copyFields(object, row);
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(RealmObject from, RealmObject to) {
        for (Class<?> c = from.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        field.set(to, field.get(from));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
