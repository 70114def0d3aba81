// Stand-in for Cloud Firestore (com.google.firebase.firestore): a query on one collection. Each call gives a
// new query. A document is left out when it lacks a field that is filtered or ordered on, or when a filtered
// value is of another kind than the one given; values of one kind compare as numbers, text or booleans.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class Query {
    public enum Direction { DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters; // {field, lowest value}
    private final List<Object[]> orders; // {field, Direction}
    private final long limit;

    Query(FirebaseFirestore db, String path) {
        this(db, path, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore db, String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.db = db;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[] {field, db.toValue(value)});
        return new Query(db, path, f, orders, limit);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[] {field, direction});
        return new Query(db, path, filters, o, limit);
    }

    public Query limit(long limit) {
        // Any value is kept, while Firestore throws IllegalArgumentException for a limit that is
        // not positive; here 0 gives no documents and a negative limit gives all of them.
        return new Query(db, path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        return db.run(() -> {
            List<DocumentSnapshot> docs = new ArrayList<>();
            for (DocumentSnapshot doc : db.children(path)) {
                if (matches(doc)) docs.add(doc);
            }
            // Ties keep ascending id order, because children() is id-sorted and List.sort is
            // stable, even under DESCENDING; Firestore breaks ties by id in the direction of the
            // last order.
            docs.sort((a, b) -> {
                for (Object[] o : orders) {
                    int c = compare(a.data.get(o[0]), b.data.get(o[0]));
                    if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
                }
                return 0;
            });
            return new QuerySnapshot(limit >= 0 && docs.size() > limit ? docs.subList(0, (int) limit) : docs);
        });
    }

    private boolean matches(DocumentSnapshot doc) {
        for (Object[] f : filters) {
            Object value = doc.data.get(f[0]);
            if (value == null || kind(value) != kind(f[1]) || compare(value, f[1]) < 0) return false;
        }
        for (Object[] o : orders) {
            if (!doc.data.containsKey(o[0])) return false;
        }
        return true;
    }

    private static int kind(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    private static int compare(Object a, Object b) {
        int c = Integer.compare(kind(a), kind(b));
        if (c != 0) return c;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
