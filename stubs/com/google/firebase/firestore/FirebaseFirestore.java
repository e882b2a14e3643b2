// Stand-in for Firebase Firestore's FirebaseFirestore: an in-process document database, one per
// JVM, holding collections of documents in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds every collection in one in-memory map shared across the JVM, read and written through
 * synchronized methods; returned tasks are already complete, whereas Firestore works against a
 * server asynchronously.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /* collection path -> document id -> fields */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null || collectionPath.isEmpty()) {
            throw new IllegalArgumentException("Provided collection path must not be empty.");
        }
        return new CollectionReference(this, collectionPath);
    }

    /** Empties the whole database. */
    public Task<Void> clearPersistence() {
        // Deletes every stored document, whereas Firestore's clearPersistence only wipes the local
        // cache and leaves server data alone.
        synchronized (this) {
            collections.clear();
        }
        return Tasks.forResult(null);
    }

    /* ---- storage used by the references and queries of this package ---- */

    synchronized String newDocumentId(String collectionPath) {
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        while (true) {
            StringBuilder id = new StringBuilder(20);
            for (int i = 0; i < 20; i++) {
                id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
            if (documents == null || !documents.containsKey(id.toString())) {
                return id.toString();
            }
        }
    }

    synchronized void write(String collectionPath, String id, Map<String, Object> fields) {
        collections.computeIfAbsent(collectionPath, k -> new LinkedHashMap<>()).put(id, copyFields(fields));
    }

    /** Sets one field of an existing document; false if the document does not exist. */
    synchronized boolean update(String collectionPath, String id, String field, Object value) {
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null || !documents.containsKey(id)) {
            return false;
        }
        documents.get(id).put(field, copyValue(value));
        return true;
    }

    synchronized void delete(String collectionPath, String id) {
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents != null) {
            documents.remove(id);
        }
    }

    /** A copy of every document of a collection: id -> fields. */
    synchronized Map<String, Map<String, Object>> readAll(String collectionPath) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        Map<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents != null) {
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                result.put(document.getKey(), copyFields(document.getValue()));
            }
        }
        return result;
    }

    static Map<String, Object> copyFields(Map<String, ?> fields) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            copy.put(field.getKey(), copyValue(field.getValue()));
        }
        return copy;
    }

    /** Copies a value as the database stores it: whole numbers as Long, other numbers as Double. */
    static Object copyValue(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Dates stay Date here, whereas Firestore reads them back as Timestamp.
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Collection) {
            ArrayList<Object> copy = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                copy.add(copyValue(element));
            }
            return copy;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
            }
            return copy;
        }
        // Other objects are kept by reference, where Firestore would serialize a custom object
        // into a map of its properties.
        return value;
    }
}
