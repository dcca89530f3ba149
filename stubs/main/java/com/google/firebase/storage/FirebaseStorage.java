package com.google.firebase.storage;

import com.google.firebase.LocalStore;

import java.io.File;

/**
 * Stand-in for Cloud Storage for Firebase, which no registry here serves: a file store in a
 * folder on this machine (LocalStore.root()/storage).
 */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(LocalStore.root(), "storage"));
    }
}
