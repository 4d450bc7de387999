// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck), not the real library.
package com.google.firebase.appcheck;

/**
 * Hands out App Check tokens for one FirebaseApp. The app asks for none itself, so the stand-in
 * has no members.
 */
public interface AppCheckProvider {
}
