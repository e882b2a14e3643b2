// Stand-in for Firebase Firestore's CollectionReference: a collection of the in-process database
// (see FirebaseFirestore); it is also the query over all of its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath);
    }

    /** Stores a new document (a field map) under a generated random 20-character id. */
    @SuppressWarnings("unchecked")
    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document(firestore.newDocumentId(collectionPath));
        firestore.write(collectionPath, reference.getId(), (Map<String, Object>) data);
        return Tasks.forResult(reference);
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null || documentPath.isEmpty() || documentPath.contains("/")) {
            throw new IllegalArgumentException("Invalid document id: " + documentPath);
        }
        return new DocumentReference(firestore, collectionPath, documentPath);
    }
}
