package app.picture

import android.content.Context

/**
 * Hands out the application context.
 */
class AppContextProvider(private val appContext: Context) : ContextProvider {
    override fun getContext(): Context = appContext
}
