package com.google.firebase.firestore;

import com.google.firebase.LocalStore;

import java.io.File;

/**
 * Stand-in for Cloud Firestore, which no registry here serves: a document store in a folder on
 * this machine (LocalStore.root()/firestore), each document a JSON file at its path.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(new File(new File(LocalStore.root(), "firestore"), path));
    }
}
