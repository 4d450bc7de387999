// Stand-in for com.google.android.gms.iid.InstanceID (play-services-iid), not the real library:
// only the members the app calls. The id is made once per installation and kept in the app's
// preferences, as the library keeps it until the app data is cleared.
package com.google.android.gms.iid

import android.content.Context
import java.util.UUID

class InstanceID private constructor(private val context: Context) {

    /** The installation's id; the same on every call until the app's data is cleared. */
    val id: String
        get() {
            val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            prefs.getString(KEY_ID, null)?.let { return it }
            val created = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_ID, created).apply()
            return created
        }

    companion object {
        private const val PREFERENCES = "com.google.android.gms.iid.InstanceID"
        private const val KEY_ID = "id"

        @JvmStatic
        fun getInstance(context: Context): InstanceID = InstanceID(context.applicationContext ?: context)
    }
}
