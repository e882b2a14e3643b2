// Stand-in for Firebase Firestore's DocumentSnapshot: a copy of one document of the in-process
// database (see FirebaseFirestore) as read by a query.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** A copy of the document's fields. */
    public Map<String, Object> getData() {
        return FirebaseFirestore.copyFields(data);
    }

    /** The value of a field (whole numbers as Long, other numbers as Double), or null if absent. */
    public Object get(String field) {
        return FirebaseFirestore.copyValue(data.get(field));
    }
}
