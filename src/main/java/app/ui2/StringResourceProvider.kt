/*
 * ResourceProvider backed by a Context; both methods delegate to Context.getString, the second
 * spreading its format arguments.
 */
package app.ui2

import android.content.Context

class StringResourceProvider(private val context: Context) : ResourceProvider {

    override fun getString(id: Int): String {
        return context.getString(id)
    }

    override fun getFormattedString(id: Int, vararg formatArguments: Any?): String {
        return context.getString(id, *formatArguments)
    }
}
