// Stand-in for the Firebase Realtime Database's DataSnapshot: an unchanging copy of a value of the
// in-memory tree (a node's children in key order, or in query order for a query's result).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * path may hold several levels, "a/b".
     */
    public DataSnapshot child(String path) {
        List<String> p = FirebaseDatabase.split(Collections.<String>emptyList(), path);
        return new DataSnapshot(p.get(p.size() - 1), FirebaseDatabase.at(value, p));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    /**
     * A leaf as stored (String, Long, Double, Boolean); a node as a HashMap of its children's
     * values, or as a List when its keys are "0" to "n-1".
     */
    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(plain(value));
    }

    static Object plain(Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<String, Object> node = (Map<String, Object>) v;
        int i = 0;
        boolean list = true;
        for (String k : node.keySet()) {
            list &= k.equals(Integer.toString(i++));
        }
        if (list) {
            List<Object> out = new ArrayList<Object>();
            for (Object child : node.values()) {
                out.add(plain(child));
            }
            return out;
        }
        Map<String, Object> out = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : node.entrySet()) {
            out.put(e.getKey(), plain(e.getValue()));
        }
        return out;
    }
}
