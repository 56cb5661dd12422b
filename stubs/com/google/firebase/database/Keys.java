/* Stand-in for the realtime database (a server that cannot be had): a JSON tree in memory on this device. */
package com.google.firebase.database;

import java.util.Comparator;

/** The database's key order: keys that are 32-bit integers first, by value, then the others as strings. */
final class Keys {
    static final Comparator<String> ORDER = (a, b) -> {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }
}
