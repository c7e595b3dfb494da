// Stand-in for Firebase Crashlytics (not served here): getInstance() only; nothing is reported anywhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        // Needs no FirebaseApp setup, unlike the real getInstance, which throws without one.
        return INSTANCE;
    }
}
