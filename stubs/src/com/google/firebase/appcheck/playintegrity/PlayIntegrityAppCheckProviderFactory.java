// Stand-in for Firebase App Check with Play Integrity (com.google.firebase:firebase-appcheck-playintegrity),
// not the real library.
package com.google.firebase.appcheck.playintegrity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.AppCheckProvider;
import com.google.firebase.appcheck.AppCheckProviderFactory;

/**
 * One shared factory. Each provider it makes is bound to the FirebaseApp it was made for.
 */
public class PlayIntegrityAppCheckProviderFactory implements AppCheckProviderFactory {
    private static final PlayIntegrityAppCheckProviderFactory instance = new PlayIntegrityAppCheckProviderFactory();

    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return instance;
    }

    @Override
    public AppCheckProvider create(FirebaseApp firebaseApp) {
        return new PlayIntegrityAppCheckProvider(firebaseApp);
    }

    static class PlayIntegrityAppCheckProvider implements AppCheckProvider {
        final FirebaseApp firebaseApp;

        PlayIntegrityAppCheckProvider(FirebaseApp firebaseApp) {
            this.firebaseApp = firebaseApp;
        }
    }
}
