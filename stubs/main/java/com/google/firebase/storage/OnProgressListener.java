package com.google.firebase.storage;

/**
 * Stand-in: told how far an upload has come.
 */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
