/*
 * Finds a user by email or creates one, so that the stored record ends up carrying the given id.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.belvania.fieldtrials.backend.db.models.User
import com.belvania.fieldtrials.utils.Dao
import java.sql.SQLException
import java.util.Date

class UserDao : UserDaoInterface {
    @Throws(SQLException::class)
    override fun createIfNotExists(id: String, email: String?, userName: String?): User? {
        // Without an email, nothing is looked up or stored.
        if (email == null) return null
        // The match ignores letter case and leading or trailing spaces on both sides.
        val existingUsers = Dao.user.queryRaw(
            "SELECT * FROM user WHERE LOWER(TRIM(email)) = LOWER(TRIM(?))",
            Dao.user.rawRowMapper, email
        ).results

        var user: User
        if (!existingUsers.isEmpty()) {
            user = existingUsers[0] as User
            // The old row is deleted and saved again under the new id, and only the first match is
            // used.
            Dao.user.delete(existingUsers[0])
            user.id = id
        } else {
            user = User(id, email)
            user.timestamp = Date()
            user.name = userName ?: ""
        }
        Dao.user.createOrUpdate(user)
        return user
    }
}
