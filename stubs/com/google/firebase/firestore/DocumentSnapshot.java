// Stand-in for Cloud Firestore (com.google.firebase.firestore): a document as read, or its absence.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final FirebaseFirestore db;
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore db, Map<String, Object> data) {
        this.db = db;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** Null when the document does not exist; throws when its fields do not fit the class. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : db.toObject(data, valueType);
    }
}
