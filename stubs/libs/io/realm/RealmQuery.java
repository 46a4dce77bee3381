// Stand-in for Realm's RealmQuery: filters one model's stored rows by field name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<E> rows;

    RealmQuery(Class<E> clazz, List<E> rows) {
        this.clazz = clazz;
        this.rows = rows;
    }

    /** Case-sensitive substring match on a String field; a null field never matches. */
    public RealmQuery<E> contains(String fieldName, String value) {
        rows.removeIf(row -> {
            Object field = Realm.read(Realm.field(clazz, fieldName), row);
            return field == null || !field.toString().contains(value);
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return keepEqual(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return keepEqual(fieldName, value);
    }

    private RealmQuery<E> keepEqual(String fieldName, Object value) {
        rows.removeIf(row -> !Objects.equals(Realm.read(Realm.field(clazz, fieldName), row), value));
        return this;
    }

    /** Ascending by a Comparable field, such as a String. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        rows.sort((a, b) -> ((Comparable) Realm.read(field, a)).compareTo(Realm.read(field, b)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new ArrayList<>(rows));
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
