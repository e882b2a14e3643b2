// Stand-in for Firebase Firestore's QuerySnapshot: the documents a query of the in-process
// database (see FirebaseFirestore) returned, in query order.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds a fixed copy of the result list; toObjects fills declared fields by name, private ones
 * included and setters ignored, whereas Firestore maps only public fields and setters and logs a
 * warning for unmatched document fields.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<DocumentSnapshot>(documents);
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    /**
     * One object per document: made with the class's no-argument constructor, then each stored
     * field with a declared field of the same name is set, converted to that field's type.
     */
    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> objects = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            objects.add(toObject(document.getData(), clazz));
        }
        return objects;
    }

    private static <T> T toObject(Map<String, Object> data, Class<T> clazz) {
        T object;
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + clazz.getName()
                    + " does not define a no-argument constructor.", e);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Field field = findField(clazz, entry.getKey());
            if (field == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(object, convert(entry.getValue(), field.getType(), entry.getKey()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not set field " + entry.getKey() + " of " + clazz.getName(), e);
            }
        }
        return object;
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type, String name) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new RuntimeException("Could not deserialize object. Field " + name + " is null but "
                        + type.getName() + " is required");
            }
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // Out-of-range values wrap here, whereas Firestore throws when a long does not fit an
            // int.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        if (value instanceof Date && type.isAssignableFrom(Date.class)) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof List && type.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>((List<?>) value);
        }
        if (value instanceof Map && type.isAssignableFrom(HashMap.class)) {
            return new HashMap<>((Map<?, ?>) value);
        }
        if (type.isInstance(value)) {
            return value;
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getName() + " (found in field '" + name + "')");
    }
}
