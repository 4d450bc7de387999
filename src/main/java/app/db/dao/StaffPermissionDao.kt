/*
 * Keeps only staff permissions belonging to the listed trials by deleting every row whose trial_id
 * falls outside them.
 */
package app.db.dao

import com.j256.ormlite.support.ConnectionSource
import com.belvania.fieldtrials.backend.db.models.StaffPermission

internal class StaffPermissionDao(source: ConnectionSource, c: Class<StaffPermission>) : BaseDao<StaffPermission, String>(source, c), Pruner {

    override fun prune(trialIds: List<String>) {
        val builder = deleteBuilder()
        builder.where().notIn("trial_id", trialIds)
        builder.delete()
    }

}
