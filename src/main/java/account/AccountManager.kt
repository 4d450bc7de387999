package account

import android.content.Context
import java.util.UUID

/**
 * This installation's identity towards the server. The device identifier is made once (a random
 * UUID), kept in the "account" preferences and sent with every sync request (sync/api/data/Device)
 * and by the device-info providers, so the server sees one device across restarts.
 */
class AccountManager private constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun getDeviceIdentifier(): String {
        prefs.getString(KEY_DEVICE_IDENTIFIER, null)?.let { return it }
        val identifier = UUID.randomUUID().toString()
        // commit, not apply: the id must be stored before anyone sends it.
        prefs.edit().putString(KEY_DEVICE_IDENTIFIER, identifier).commit()
        return identifier
    }

    companion object {
        private const val PREFS_NAME = "account"
        private const val KEY_DEVICE_IDENTIFIER = "device_identifier"

        @Volatile
        private var instance: AccountManager? = null

        @JvmStatic
        fun getInstance(context: Context): AccountManager =
            instance ?: synchronized(this) {
                instance ?: AccountManager(context).also { instance = it }
            }
    }
}
