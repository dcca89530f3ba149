package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, which no registry here serves: the app only declares a
 * field of this type, so it is a type and nothing more.
 */
public class FirebaseAuth {
}
