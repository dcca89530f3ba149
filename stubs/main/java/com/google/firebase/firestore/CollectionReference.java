package com.google.firebase.firestore;

import java.io.File;

/**
 * Stand-in: a collection is a folder of the local document store.
 */
public class CollectionReference {

    private final File folder;

    CollectionReference(File folder) {
        this.folder = folder;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(new File(folder, id));
    }
}
