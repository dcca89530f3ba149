/*
 * Writes set() at once as a JSON file and returns an already finished task, unlike Firestore,
 * whose task completes asynchronously.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in: a document is the JSON file <path>.json; its sub-collections are folders at <path>.
 */
public class DocumentReference {

    private final File path;

    DocumentReference(File path) {
        this.path = path;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(new File(path, name));
    }

    /**
     * Replaces the document with the given fields.
     */
    public Task<Void> set(Map<String, Object> data) {
        File file = new File(path.getPath() + ".json");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
