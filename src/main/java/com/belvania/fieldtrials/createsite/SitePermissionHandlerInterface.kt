/*
 * Defines the contract for copying one site's permissions onto another site; implementations may
 * throw SQLException.
 */
package com.belvania.fieldtrials.createsite

import com.belvania.fieldtrials.backend.db.models.Site
import java.sql.SQLException

interface SitePermissionHandlerInterface {
    @Throws(SQLException::class)
    fun copyPermissions(sourceSite: Site, targetSite: Site)
}
