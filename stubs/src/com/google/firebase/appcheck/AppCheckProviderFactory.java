// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck), not the real library.
package com.google.firebase.appcheck;

import com.google.firebase.FirebaseApp;

/**
 * Makes the AppCheckProvider of a FirebaseApp.
 */
public interface AppCheckProviderFactory {
    AppCheckProvider create(FirebaseApp firebaseApp);
}
