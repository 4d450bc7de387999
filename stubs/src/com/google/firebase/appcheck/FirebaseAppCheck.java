// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck), not the real library.
package com.google.firebase.appcheck;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance for each FirebaseApp, as in the real library. Installing a factory makes the
 * provider for that app at once, and a later install replaces it.
 */
public class FirebaseAppCheck {
    private static final Map<String, FirebaseAppCheck> instances = new HashMap<>();

    private final FirebaseApp firebaseApp;
    private AppCheckProvider provider;

    private FirebaseAppCheck(FirebaseApp firebaseApp) {
        this.firebaseApp = firebaseApp;
    }

    /**
     * Needs the default FirebaseApp, so FirebaseApp.initializeApp must have run before.
     */
    public static FirebaseAppCheck getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseAppCheck getInstance(FirebaseApp firebaseApp) {
        FirebaseAppCheck appCheck = instances.get(firebaseApp.getName());
        if (appCheck == null) {
            appCheck = new FirebaseAppCheck(firebaseApp);
            instances.put(firebaseApp.getName(), appCheck);
        }
        return appCheck;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        provider = factory.create(firebaseApp);
    }
}
