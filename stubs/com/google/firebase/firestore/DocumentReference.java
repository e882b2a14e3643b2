// Stand-in for Firebase Firestore's DocumentReference: one document of the in-process database
// (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Replaces all fields of the document (a field map), creating it if needed. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        firestore.write(collectionPath, id, (Map<String, Object>) data);
        return Tasks.forResult(null);
    }

    /** Sets one field; fails if the document does not exist. */
    public Task<Void> update(String field, Object value) {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Invalid field path: " + field);
        }
        if (!firestore.update(collectionPath, id, field, value)) {
            return Tasks.forException(new FirebaseException(
                    "NOT_FOUND: No document to update: " + collectionPath + "/" + id));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.delete(collectionPath, id);
        return Tasks.forResult(null);
    }
}
