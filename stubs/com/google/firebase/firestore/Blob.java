// Stand-in for Cloud Firestore (com.google.firebase.firestore): bytes stored as one document value.
package com.google.firebase.firestore;

public class Blob {
    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes);
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}
