/*
 * Copies staff permissions from one site to another. It loads every StaffPermission row whose site
 * column matches the source site's id. For each row it creates a new record with the same trial
 * and scheduled visit, a fresh id and the target site.
 */
package com.belvania.fieldtrials.createsite

import com.belvania.fieldtrials.backend.db.dao.BaseDao
import com.belvania.fieldtrials.backend.db.models.Site
import com.belvania.fieldtrials.backend.db.models.StaffPermission
import com.belvania.fieldtrials.utils.StringUtils
import java.sql.SQLException

class SitePermissionHandler(private val permissionDao: BaseDao<StaffPermission, String>) : SitePermissionHandlerInterface {
    /**
     * The column name used to match permission rows to a site.
     */
    private val siteForeignKey = "site_id"

    @Throws(SQLException::class)
    override fun copyPermissions(sourceSite: Site, targetSite: Site) {
        val permissions = permissionDao.queryBuilder().where().eq(siteForeignKey, sourceSite.id).query()
        for (permission in permissions) {
            val newPermission = StaffPermission()
            newPermission.trial = permission.trial
            newPermission.scheduledVisit = permission.scheduledVisit
            // A new UUID stops the copy from reusing the source row's primary key.
            newPermission.id = StringUtils.uuid()
            newPermission.site = targetSite
            // Each copy is inserted on its own, one create call per source row.
            permissionDao.create(newPermission)
        }
    }
}
