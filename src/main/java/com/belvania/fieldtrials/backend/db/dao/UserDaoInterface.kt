/*
 * Declares the lookup-or-create operation for users, which may return null.
 */
package com.belvania.fieldtrials.backend.db.dao

import com.belvania.fieldtrials.backend.db.models.User
import java.sql.SQLException

interface UserDaoInterface {
    @Throws(SQLException::class)
    fun createIfNotExists(id: String, email: String?, userName: String?): User?
}
