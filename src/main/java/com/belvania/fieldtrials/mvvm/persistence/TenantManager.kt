/*
 * Looks up a Tenant by its slug column through an OrmLite DAO. It returns the first match, or null
 * when nothing matches or the query throws.
 */
package com.belvania.fieldtrials.mvvm.persistence

import com.j256.ormlite.dao.Dao
import com.belvania.fieldtrials.backend.db.models.Tenant
import com.belvania.fieldtrials.utils.LogUtils

import java.sql.SQLException

class TenantManager(
    private val dao: Dao<Tenant, String>,
) : TenantManagerInterface {
    private val TAG = javaClass.simpleName

    override fun getBySlug(slug: String): Tenant? {
        var tenant: Tenant? = null

        try {
            // getOrNull(0) yields null on an empty result instead of throwing.
            tenant = dao.queryForEq("slug", slug).getOrNull(0)
        } catch (e: SQLException) {
            LogUtils.e(TAG, "Error fetching tenant", e)
        }

        return tenant
    }
}
