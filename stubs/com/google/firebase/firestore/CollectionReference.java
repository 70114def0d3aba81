// Stand-in for Cloud Firestore (com.google.firebase.firestore): a collection, queried as a whole.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String documentPath) {
        // Accepts any text, while Firestore throws IllegalArgumentException when the resulting
        // path does not name a document.
        return new DocumentReference(db, path + "/" + documentPath);
    }
}
