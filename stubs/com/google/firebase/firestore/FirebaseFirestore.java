// Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry serves here. The database
// lives in memory for the life of the process: each document is a map kept under its path, such as
// "Users/{uid}/Workouts/{id}". Classes are mapped to and from those maps by Jackson, through public getters,
// setters and fields, ignoring unknown properties and keeping a Blob as a value (a Date is kept as its
// milliseconds). Calls complete at once and their listeners run on the main looper. disableNetwork() makes
// every call fail, as for an offline client with nothing cached, until enableNetwork().
package com.google.firebase.firestore;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final ObjectMapper mapper;
    private boolean offline;

    private FirebaseFirestore() {
        SimpleModule blobs = new SimpleModule();
        blobs.addSerializer(Blob.class, new StdSerializer<Blob>(Blob.class) {
            @Override
            public void serialize(Blob blob, JsonGenerator gen, SerializerProvider provider) throws IOException {
                gen.writeEmbeddedObject(blob);
            }
        });
        blobs.addDeserializer(Blob.class, new StdDeserializer<Blob>(Blob.class) {
            @Override
            public Blob deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                Object value = p.getEmbeddedObject();
                return value instanceof Blob ? (Blob) value : Blob.fromBytes(p.getBinaryValue());
            }
        });
        mapper = new ObjectMapper().registerModule(blobs)
                .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public synchronized Task<Void> disableNetwork() {
        offline = true;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> enableNetwork() {
        offline = false;
        return Tasks.forResult(null);
    }

    synchronized <T> Task<T> run(Callable<T> operation) {
        // Firestore fails an offline read of an uncached document with FirebaseFirestoreException
        // and keeps an offline write pending until the network returns; this stub fails both at
        // once with IllegalStateException.
        if (offline) {
            return Tasks.forException(new IllegalStateException("Failed to reach the backend: the client is offline."));
        }
        try {
            return Tasks.forResult(operation.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    Map<String, Object> read(String path) {
        return documents.get(path);
    }

    void write(String path, Object data) {
        // Null data is stored under the path as a null map, which later reads as a missing
        // document; Firestore's set(null) throws NullPointerException instead.
        documents.put(path, mapper.convertValue(data, new TypeReference<Map<String, Object>>() { }));
    }

    void remove(String path) {
        documents.remove(path);
    }

    /** The documents directly in a collection, in the order of their ids. */
    List<DocumentSnapshot> children(String collectionPath) {
        String prefix = collectionPath + "/";
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e
                : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) < 0) {
                docs.add(new DocumentSnapshot(this, e.getValue()));
            }
        }
        return docs;
    }

    /** A value as a document holds it, so that it compares with stored values (a Date becomes milliseconds). */
    Object toValue(Object value) {
        return mapper.convertValue(value, Object.class);
    }

    <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        return mapper.convertValue(data, valueType);
    }
}
