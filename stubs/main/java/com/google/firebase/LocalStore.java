package com.google.firebase;

import java.io.File;

/**
 * Where the Firebase stand-ins keep their data on this machine: the folder named by the system
 * property firebase.stub.dir, else firebase-stub under the temporary folder.
 */
public final class LocalStore {

    private LocalStore() {
    }

    public static File root() {
        String dir = System.getProperty("firebase.stub.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-stub");
    }
}
