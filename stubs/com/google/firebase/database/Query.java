// Stand-in for the Firebase Realtime Database's Query: a path with an optional orderByChild, range
// (startAt/endAt/equalTo) and limitToLast, read from the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    private static final Object NONE = new Object();

    final List<String> path;
    private final String orderBy;
    private final Object start;
    private final Object end;
    private final int limit;

    Query(List<String> path) {
        this(path, null, NONE, NONE, 0);
    }

    private Query(List<String> path, String orderBy, Object start, Object end, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    /**
     * A second call just replaces the ordered child here, whereas Firebase throws
     * IllegalArgumentException when orderBy methods are combined.
     */
    public Query orderByChild(String child) {
        return new Query(path, child, start, end, limit);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, value, limit);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderBy, value, value, limit);
    }

    /**
     * A start point already set by startAt or equalTo is silently replaced here; Firebase throws
     * IllegalArgumentException when a start point is set twice, and does the same for endAt and
     * equalTo.
     */
    public Query startAt(String value) {
        return new Query(path, orderBy, value, end, limit);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, value, limit);
    }

    public Query limitToLast(int n) {
        // Zero or a negative n means no limit in this stub, because snapshot only trims when limit
        // > 0; Firebase throws IllegalArgumentException for such a limit.
        return new Query(path, orderBy, start, end, n);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(listener);
    }

    /**
     * The value at path now; with a query, its matching children in query order (by the ordered
     * child, then key), or null when none match.
     */
    DataSnapshot snapshot() {
        Object node = FirebaseDatabase.get(path);
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        if (orderBy == null && start == NONE && end == NONE && limit == 0) {
            return new DataSnapshot(key, node);
        }
        List<Map.Entry<String, Object>> rows = new ArrayList<Map.Entry<String, Object>>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                Object v = orderValue(e);
                if ((start == NONE || compare(v, start) >= 0) && (end == NONE || compare(v, end) <= 0)) {
                    rows.add(e);
                }
            }
        }
        Collections.sort(rows, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = Query.compare(orderValue(a), orderValue(b));
                return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
            }
        });
        if (limit > 0 && rows.size() > limit) {
            rows = rows.subList(rows.size() - limit, rows.size());
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : rows) {
            result.put(e.getKey(), e.getValue());
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object orderValue(Map.Entry<String, Object> e) {
        return orderBy == null ? e.getKey() : FirebaseDatabase.at(e.getValue(), FirebaseDatabase.split(Collections.<String>emptyList(), orderBy));
    }

    // Firebase's value order: null < false < true < numbers < strings < nodes.
    private static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : Boolean.FALSE.equals(v) ? 1 : Boolean.TRUE.equals(v) ? 2
                : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }
}
