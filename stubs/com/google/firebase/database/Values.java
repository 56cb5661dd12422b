/* Stand-in for the realtime database (a server that cannot be had): a JSON tree in memory on this device. */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The tree's values: nodes are Maps of children, leaves are String, Long, Double or Boolean. */
final class Values {
    /** As the database stores a value: whole numbers as Long, lists as nodes keyed 0, 1, ..., no empty nodes. */
    static Object normalize(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float || v instanceof Double) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof List) {
            Map<String, Object> node = new LinkedHashMap<>();
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) node.put(Integer.toString(i), list.get(i));
            v = node;
        }
        if (v instanceof Map) {
            Map<String, Object> node = new TreeMap<>(Keys.ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        // Any other object is stored as it is, where Firebase maps a bean's properties to children
        // or throws.
        return v;
    }

    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> node = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) node.put((String) e.getKey(), copy(e.getValue()));
        return node;
    }

    static Object at(Object v, String[] path) {
        for (String key : path) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(key);
        }
        return v;
    }

    /** The tree v with value put at path[from..]; null removes, and emptied nodes go too. */
    static Object with(Object v, String[] path, int from, Object value) {
        if (from == path.length) return value;
        Map<String, Object> node = new TreeMap<>(Keys.ORDER);
        if (v instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) node.put((String) e.getKey(), e.getValue());
        Object child = with(node.get(path[from]), path, from + 1, value);
        if (child == null) node.remove(path[from]);
        else node.put(path[from], child);
        return node.isEmpty() ? null : node;
    }

    @SuppressWarnings("unchecked")
    static <T> T as(Object v, Class<T> type) {
        T t = convert(v, type);
        if (v != null && t == null) throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getName());
        return t;
    }

    private static <T> T convert(Object v, Class<T> type) {
        if (v == null) return null;
        if (type == String.class) return v instanceof String ? (T) v : null;
        if (type == int.class || type == Integer.class) return v instanceof Number ? (T) Integer.valueOf(((Number) v).intValue()) : null;
        if (type == long.class || type == Long.class) return v instanceof Number ? (T) Long.valueOf(((Number) v).longValue()) : null;
        if (type == double.class || type == Double.class) return v instanceof Number ? (T) Double.valueOf(((Number) v).doubleValue()) : null;
        if (type == boolean.class || type == Boolean.class) return v instanceof Boolean ? (T) v : null;
        if (Map.class.isAssignableFrom(type)) return v instanceof Map ? (T) v : null;
        return type.isInstance(v) ? (T) v : null;
    }

    /** The database's order of values: null, false, true, numbers, strings, then nodes. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
