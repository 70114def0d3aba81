// Stand-in for Cloud Firestore (com.google.firebase.firestore): one document by its path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    /** Replaces the whole document with the given object's properties. */
    public Task<Void> set(Object data) {
        return db.run(() -> {
            db.write(path, data);
            return null;
        });
    }

    public Task<DocumentSnapshot> get() {
        return db.run(() -> new DocumentSnapshot(db, db.read(path)));
    }

    public Task<Void> delete() {
        return db.run(() -> {
            db.remove(path);
            return null;
        });
    }
}
