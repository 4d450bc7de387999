package com.belvania.fieldtrials

import com.google.firebase.FirebaseApp
import androidx.compose.runtime.CompositionLocal
import org.koin.compose.LocalKoinApplication
import org.koin.compose.LocalKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A device starts the app in a new process each time; Robolectric runs the tests of one class in one sandbox (one
 * class loader), so the process-wide singletons the previous test's app made (holding that app, its data folder,
 * its signed-in settings) would still be set when the next app starts: Koin's global context, the FirebaseApps, ML
 * Kit's context, koin-compose's default Koin and scope (read once per process), androidx.startup's initializer (which would not run WorkManager's and ProcessLifecycleOwner's
 * initializers again), WorkManager, OrmLite's open helper, the app's settings and cached account. Cleared here
 * before the next app starts, as a new process has them unset.
 */
object FreshProcess {
    @OptIn(KoinInternalApi::class)
    fun reset() {
        stopKoin()
        resetDefault(LocalKoinApplication) { GlobalContext.get() }
        resetDefault(LocalKoinScope) { GlobalContext.get().scopeRegistry.rootScope }
        FirebaseApp.clearInstancesForTest()
        clearStatic("com.google.mlkit.common.sdkinternal.MlKitContext", "zzb")
        clearStatic("androidx.startup.AppInitializer", "sInstance")
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance")
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance")
        (staticField("androidx.lifecycle.LifecycleDispatcher", "initialized").get(null) as AtomicBoolean).set(false)
        clearStatic("com.j256.ormlite.android.apptools.OpenHelperManager", "helper")
        staticField("com.j256.ormlite.android.apptools.OpenHelperManager", "instanceCount").setInt(null, 0)
        clearStatic("app.media.PreferenceSettings", "instance")
        FieldTrialsApplication.clearAccount()
    }

    /** A composition local's default is read once (a lazy holder); a new holder reads it again. */
    private fun <T> resetDefault(local: CompositionLocal<T>, value: () -> T) {
        val holder = Class.forName("androidx.compose.runtime.LazyValueHolder").getConstructor(Function0::class.java).newInstance(value)
        CompositionLocal::class.java.getDeclaredField("defaultValueHolder").apply { isAccessible = true }.set(local, holder)
    }

    private fun staticField(className: String, name: String) =
        Class.forName(className).getDeclaredField(name).apply { isAccessible = true }

    private fun clearStatic(className: String, name: String) = staticField(className, name).set(null, null)
}
