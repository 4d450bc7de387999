/*
 * Answers questions about a previous sign-in from saved settings, and checks through the DAO that
 * the saved user still exists in the local database.
 */
package auth3

import android.text.TextUtils
import com.belvania.fieldtrials.backend.db.dao.BaseDao
import app.media.Settings
import auth2.AuthProviderMapper
import login.LoginSessionInfo

class LocalUserStore(
    private val settings: Settings,
    private val userDao: BaseDao<*, String>
) : LoginSessionInfo {

    /**
     * Returns the saved tenant slug from settings.
     */
    override val storedToken: String?
        get() = settings.lastTenantSlug

    override val storedProvider: app.signin.LoginProvider?
        get() = settings.loginProviderType
            ?.let { AuthProviderMapper.toLoginProvider(it) }

    override val hasStoredUser: Boolean
        get() {
            val userId = settings.lastUserId
            // A null or empty saved id gives false without querying; otherwise the user must still
            // have a database row.
            return if (TextUtils.isEmpty(userId)) false
            else userDao.queryForId(userId) != null
        }
}
