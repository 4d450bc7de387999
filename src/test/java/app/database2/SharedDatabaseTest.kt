package app.database2

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.di.AppModules
import app.inappmessaging.storage.ListenerHolder
import app.models.UserModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shared store ("shared-db.db") as the app's Koin graph opens it on a new install. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedDatabaseTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun `a new install creates the shared store and keeps the signed-in user until it is reset`() {
        val koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(AppModules.getAppModule())
        }.koin
        val userStore = koin.get<ListenerHolder>()

        userStore.setSource(UserModel("u-1", "Ada Field", "ada@example.org"))
        assertEquals(UserModel("u-1", "Ada Field", "ada@example.org"), userStore.get())

        userStore.reset()
        assertNull(userStore.get())
    }
}
