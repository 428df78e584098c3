// Stand-in for the Firebase Realtime Database (com.google.firebase.database.DataSnapshot).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The data at one location, read at one moment. */
public final class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * The data as plain Java: String, Boolean, Long, Double, Map<String, Object>, or a List for
     * children keyed 0, 1, 2...; null where there is no data.
     */
    public Object getValue() {
        return BeanMapper.toPlain(value);
    }

    /** The data as the given class; DatabaseException when it does not fit. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(BeanMapper.fromTree(value, valueType));
    }

    /** The children in key order; none for a leaf or no data. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
