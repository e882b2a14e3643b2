// Stand-in for Firebase Firestore's Query: an immutable query over one collection of the
// in-process database (see FirebaseFirestore), filtered, ordered and paged as the real service does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each builder call returns a new query, and get() evaluates it at once: it reads a copy of the
 * collection, filters, sorts, drops documents up to the cursor, then applies the limit; the task
 * is complete on return, unlike Firestore's network call.
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private enum Operator {
        EQUAL,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN_OR_EQUAL
    }

    private static final class Filter {
        final String field;
        final Operator operator;
        final Object value;

        Filter(String field, Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;                   /* -1: no limit */
    private final DocumentSnapshot startAfter;  /* null: from the start */

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.<Filter>emptyList(), Collections.<Order>emptyList(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<Order> orders,
                  long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(new Filter(checkField(field), Operator.EQUAL, FirebaseFirestore.copyValue(value)));
    }

    /**
     * A null value is accepted here and matches null fields, whereas Firestore throws for range
     * filters on null.
     */
    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return withFilter(new Filter(checkField(field), Operator.GREATER_THAN_OR_EQUAL, FirebaseFirestore.copyValue(value)));
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return withFilter(new Filter(checkField(field), Operator.LESS_THAN_OR_EQUAL, FirebaseFirestore.copyValue(value)));
    }

    /**
     * Allowed after startAfter here, whereas Firestore throws if orderBy follows a cursor.
     */
    public Query orderBy(String field, Direction direction) {
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(checkField(field), direction));
        return new Query(firestore, collectionPath, filters, Collections.unmodifiableList(newOrders), limit, startAfter);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter);
    }

    /** Continues after the given document's position in this query's order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Provided snapshot must not be null.");
        }
        return new Query(firestore, collectionPath, filters, orders, limit, snapshot);
    }

    public Task<QuerySnapshot> get() {
        List<Order> order = effectiveOrder();
        Comparator<QueryDocumentSnapshot> comparator = documentComparator(order);

        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.readAll(collectionPath).entrySet()) {
            Map<String, Object> data = entry.getValue();
            if (matches(data, order)) {
                documents.add(new QueryDocumentSnapshot(
                        new DocumentReference(firestore, collectionPath, entry.getKey()), data));
            }
        }
        documents.sort(comparator);

        if (startAfter != null) {
            Map<String, Object> cursorData = startAfter.getData();
            for (Order o : order) {
                if (!cursorData.containsKey(o.field)) {
                    // Reported as a failed task from get(), whereas Firestore throws this from
                    // startAfter itself.
                    return Tasks.forException(new IllegalArgumentException("Invalid query. You are trying to start "
                            + "a query using a document for which the field '" + o.field + "' (used as the orderBy) "
                            + "does not exist."));
                }
            }
            QueryDocumentSnapshot cursor = new QueryDocumentSnapshot(startAfter.getReference(), cursorData);
            List<QueryDocumentSnapshot> after = new ArrayList<>();
            for (QueryDocumentSnapshot document : documents) {
                if (comparator.compare(document, cursor) > 0) {
                    after.add(document);
                }
            }
            documents = after;
        }

        if (limit >= 0 && documents.size() > limit) {
            documents = new ArrayList<>(documents.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }

    /* ---- evaluation ---- */

    private Query withFilter(Filter filter) {
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(filter);
        return new Query(firestore, collectionPath, Collections.unmodifiableList(newFilters), orders, limit, startAfter);
    }

    private static String checkField(String field) {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Invalid field path: '" + field + "'");
        }
        return field;
    }

    /** The orderBy fields, else the first range-filter field ascending (document id comes last). */
    private List<Order> effectiveOrder() {
        if (!orders.isEmpty()) {
            return orders;
        }
        for (Filter filter : filters) {
            if (filter.operator != Operator.EQUAL) {
                return Collections.singletonList(new Order(filter.field, Direction.ASCENDING));
            }
        }
        return Collections.emptyList();
    }

    private boolean matches(Map<String, Object> data, List<Order> order) {
        for (Order o : order) {
            if (!data.containsKey(o.field)) {
                return false;
            }
        }
        for (Filter filter : filters) {
            if (!data.containsKey(filter.field)) {
                return false;
            }
            Object value = data.get(filter.field);
            if (typeOrder(value) != typeOrder(filter.value)) {
                return false;
            }
            int c = compareValues(value, filter.value);
            switch (filter.operator) {
                case EQUAL:
                    if (c != 0) return false;
                    break;
                case GREATER_THAN_OR_EQUAL:
                    if (c < 0) return false;
                    break;
                case LESS_THAN_OR_EQUAL:
                    if (c > 0) return false;
                    break;
            }
        }
        return true;
    }

    /** Orders by the given fields, then by document id in the direction of the last field. */
    private static Comparator<QueryDocumentSnapshot> documentComparator(List<Order> order) {
        final Direction idDirection = order.isEmpty() ? Direction.ASCENDING : order.get(order.size() - 1).direction;
        return (a, b) -> {
            for (Order o : order) {
                int c = compareValues(a.get(o.field), b.get(o.field));
                if (c != 0) {
                    return o.direction == Direction.DESCENDING ? -c : c;
                }
            }
            int c = compareStrings(a.getId(), b.getId());
            return idDirection == Direction.DESCENDING ? -c : c;
        };
    }

    /* Values of different types order by type: null, booleans, numbers, dates, strings, lists, maps. */
    private static int typeOrder(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Date) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        if (value instanceof Map) return 6;
        // Other types, such as Blob, GeoPoint or DocumentReference, sort after maps here, whereas
        // Firestore places them between strings and arrays.
        return 7;
    }

    private static int compareValues(Object a, Object b) {
        int typeA = typeOrder(a);
        int typeB = typeOrder(b);
        if (typeA != typeB) {
            return Integer.compare(typeA, typeB);
        }
        switch (typeA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return compareStrings((String) a, (String) b);
            case 5:
                return compareLists((List<?>) a, (List<?>) b);
            case 6:
                return compareMaps((Map<?, ?>) a, (Map<?, ?>) b);
            default:
                return compareStrings(String.valueOf(a), String.valueOf(b));
        }
    }

    /** By value whatever the boxed type: 3 == 3L == 3.0; NaN comes before every other number. */
    private static int compareNumbers(Number a, Number b) {
        if (isWhole(a) && isWhole(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        double x = a.doubleValue();
        double y = b.doubleValue();
        if (x < y) return -1;
        if (x > y) return 1;
        if (x == y) return 0;
        return Boolean.compare(!Double.isNaN(x), !Double.isNaN(y));
    }

    private static boolean isWhole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /** By Unicode code point, as the service orders UTF-8 strings. */
    private static int compareStrings(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int x = a.codePointAt(i);
            int y = b.codePointAt(j);
            if (x != y) {
                return Integer.compare(x, y);
            }
            i += Character.charCount(x);
            j += Character.charCount(y);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    private static int compareLists(List<?> a, List<?> b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int c = compareValues(a.get(i), b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    private static int compareMaps(Map<?, ?> a, Map<?, ?> b) {
        List<Map.Entry<String, Object>> x = new ArrayList<>(sortedByKey(a).entrySet());
        List<Map.Entry<String, Object>> y = new ArrayList<>(sortedByKey(b).entrySet());
        for (int i = 0; i < x.size() && i < y.size(); i++) {
            int c = compareStrings(x.get(i).getKey(), y.get(i).getKey());
            if (c == 0) {
                c = compareValues(x.get(i).getValue(), y.get(i).getValue());
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.size(), y.size());
    }

    private static Map<String, Object> sortedByKey(Map<?, ?> map) {
        Map<String, Object> sorted = new TreeMap<>(Query::compareStrings);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            sorted.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return sorted;
    }
}
