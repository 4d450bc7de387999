package com.belvania.fieldtrials.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.inappmessaging.storage.ListenerHolder
import app.media.Settings
import app.models.UserModel
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.backend.db.models.User
import com.belvania.fieldtrials.mvvm.viewmodel.login.LoginProviderType
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

/**
 * The user session as Koin hands it out under the app (ScreenRouter's SessionInterface): a signed-in user has an
 * ID token and, once logged in, the session says so; log-out signs out of Firebase Auth and clears the stored user,
 * login provider and tenant.
 */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun logoutClearsTheUser() {
        val session = get<SessionInterface>(SessionInterface::class.java)
        val settings = get<Settings>(Settings::class.java)
        val auth = FirebaseAuth.getInstance()
        auth.setTenantId("acme-x7k2p")
        val firebaseUser = auth.signInWithEmailAndPassword("anna@acme.example", "anna-pass-1").result.user!!
        val user = User(firebaseUser.uid, firebaseUser.email).apply { name = firebaseUser.displayName }
        // The signed-in user's row, as the login screen's user store writes it.
        get<ListenerHolder>(ListenerHolder::class.java).setSource(UserModel(user.id, user.name, user.email))
        session.login(user, LoginProviderType.PASSWORD)
        settings.lastTenantSlug = "acme"

        assertTrue(session.isLoggedIn())
        assertNotNull(offMain { session.getAuthToken() })
        assertTrue(offMain { session.logout(ApplicationProvider.getApplicationContext<Context>()) })

        assertFalse(session.isLoggedIn())
        assertNull(auth.currentUser)
        assertNull(offMain { session.getAuthToken() })
        assertNull(settings.loginProviderType)
        assertNull(settings.lastTenantSlug)
    }

    /** Token fetch and log-out block on Tasks and Room, which refuse the main thread. */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    companion object {
        /** The stand-ins, started before the app is created, so its server-URL setting names the stand-in. */
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}
