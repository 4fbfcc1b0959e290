// Stand-in for the Firebase Realtime Database: one in-memory JSON tree for the whole process (the app
// and backend.BackendServer). Runs and tests: seed(json) replaces the tree, reset() empties it and
// drops every listener, read(path) gives a path's value now (as DataSnapshot.getValue() would),
// deny(path) makes reads and writes at or under path fail as Firebase's rules refuse them, and
// listening(path) counts the listeners still attached at path.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // Firebase's key order: keys that are 32-bit integers first, by value, then the rest as strings.
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            boolean ia = a.matches("0|-?[1-9][0-9]{0,8}");
            boolean ib = b.matches("0|-?[1-9][0-9]{0,8}");
            if (ia && ib) {
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            }
            return ia ? -1 : ib ? 1 : a.compareTo(b);
        }
    };

    // The tree is never changed in place: a write copies the nodes on its path, so a snapshot can
    // keep the subtree it was given. Nodes are TreeMaps; leaves String, Long, Double or Boolean.
    private static Object root;
    private static final List<Listener> listeners = new ArrayList<Listener>();
    private static final List<List<String>> denied = new ArrayList<List<String>>();
    private static long pushCount;

    private static class Listener {
        Query query;
        ValueEventListener listener;
        Object last;
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public static void seed(String json) throws JSONException {
        write(Collections.<String>emptyList(), Collections.singletonMap("", fromJson(new JSONObject(json))));
    }

    public static synchronized void reset() {
        root = null;
        listeners.clear();
        denied.clear();
    }

    public static synchronized void deny(String path) {
        denied.add(split(Collections.<String>emptyList(), path));
    }

    public static synchronized int listening(String path) {
        int n = 0;
        for (Listener l : listeners) {
            n += l.query.path.equals(split(Collections.<String>emptyList(), path)) ? 1 : 0;
        }
        return n;
    }

    static synchronized boolean denied(List<String> path) {
        for (List<String> d : denied) {
            if (path.size() >= d.size() && path.subList(0, d.size()).equals(d)) {
                return true;
            }
        }
        return false;
    }

    public static Object read(String path) {
        return DataSnapshot.plain(get(split(Collections.<String>emptyList(), path)));
    }

    static List<String> split(List<String> base, String path) {
        List<String> out = new ArrayList<String>(base);
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    static synchronized Object get(List<String> path) {
        return at(root, path);
    }

    static Object at(Object node, List<String> path) {
        for (String s : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    /**
     * Writes each value at base + its relative path ("" is base itself), then tells the listeners
     * whose result changed.
     */
    static synchronized void write(List<String> base, Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            root = with(root, split(base, e.getKey()), 0, normalize(e.getValue()));
        }
        for (Listener l : new ArrayList<Listener>(listeners)) {
            if (overlap(l.query.path, base)) {
                deliver(l);
            }
        }
    }

    static synchronized void listen(Query query, final ValueEventListener listener, boolean keep) {
        if (denied(query.path)) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(DatabaseError.PERMISSION_DENIED);
                }
            });
            return;
        }
        Listener l = new Listener();
        l.query = query;
        l.listener = listener;
        l.last = new Object();
        if (keep) {
            listeners.add(l);
        }
        deliver(l);
    }

    static synchronized void unlisten(ValueEventListener listener) {
        for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
            if (it.next().listener == listener) {
                it.remove();
            }
        }
    }

    private static void deliver(final Listener l) {
        final DataSnapshot snapshot = l.query.snapshot();
        if (!Objects.equals(snapshot.value, l.last)) {
            l.last = snapshot.value;
            post(new Runnable() {
                @Override
                public void run() {
                    l.listener.onDataChange(snapshot);
                }
            });
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean overlap(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> m = new TreeMap<String, Object>(KEYS);
        if (node instanceof Map) {
            m.putAll((Map<String, Object>) node);
        }
        Object child = with(m.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            m.remove(path.get(i));
        } else {
            m.put(path.get(i), child);
        }
        return m.isEmpty() ? null : m;
    }

    /**
     * Whole numbers become Long, maps and lists nodes (a list's keys are "0", "1", ...),
     * ServerValue.TIMESTAMP the current time in ms; null children and empty nodes are dropped.
     */
    private static Object normalize(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Double) {
            return v;
        }
        if (v instanceof Map && ((Map<?, ?>) v).containsKey(".sv")) {
            return System.currentTimeMillis();
        }
        Map<?, ?> map = v instanceof List ? listToMap((List<?>) v) : (Map<?, ?>) v;
        TreeMap<String, Object> node = new TreeMap<String, Object>(KEYS);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) {
                node.put(String.valueOf(e.getKey()), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static Map<String, Object> listToMap(List<?> list) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < list.size(); i++) {
            map.put(Integer.toString(i), list.get(i));
        }
        return map;
    }

    private static Object fromJson(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, fromJson(((JSONObject) v).get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                list.add(fromJson(((JSONArray) v).get(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /**
     * A 20-character key: 8 characters of the time in ms, then 12 of a counter, in characters that
     * sort in ASCII order, so later keys sort after earlier ones.
     */
    static synchronized String pushKey() {
        char[] key = new char[20];
        long t = System.currentTimeMillis();
        long n = pushCount++;
        for (int i = 7; i >= 0; i--, t >>= 6) {
            key[i] = PUSH_CHARS.charAt((int) (t & 63));
        }
        for (int i = 19; i >= 8; i--, n >>= 6) {
            key[i] = PUSH_CHARS.charAt((int) (n & 63));
        }
        return new String(key);
    }
}
