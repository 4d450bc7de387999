/*
 * Reads and writes staff permission rows through StaffPermissionQueries and turns query rows into
 * StaffPermissionModel with toChoice. saveState copies one site's permissions in a trial over to
 * another site under fresh ids. addAll, acceptAll and deleteByTrialIds write or delete the rows
 * the caller names.
 */
package app.facts

import app.inappmessaging.storage.ClientStateDao
import app.models.StaffPermissionModel
import app.trial3.StaffPermissionQueries

class ChoiceStore(private val queries: StaffPermissionQueries) : ClientStateDao {
    override fun listStatesById(trialId: Int): List<StaffPermissionModel> =
        queries.getTrialPermissions(trialId).executeAsList().map { it.toChoice() }

    override fun saveState(trialId: Int, sourceSiteId: String, newSiteId: String) {

        // An empty table gives a null max, so the new ids then start at 1.
        val maxId = queries.getMaxId().executeAsOne().maxId ?: 0
        var nextId = maxId

        // Each copy keeps its trial and scheduled visit, takes newSiteId and gets an id counting
        // up from the current max. With a max of 40 and three source rows, the copies get 41, 42
        // and 43. Because map is eager, every id is assigned before the first write.
        queries.getTrialSitePermissions(trialId, sourceSiteId).executeAsList()
            .map { existing ->
                nextId++

                StaffPermissionModel(
                    id = nextId,
                    trialId = existing.trialId,
                    scheduledVisitId = existing.scheduledVisitId,
                    siteId = newSiteId
                )

            }.forEach { newPerm ->

                queries.replacePermission(
                    newPerm.trialId,
                    newPerm.scheduledVisitId,
                    newPerm.siteId,
                    newPerm.id
                )

            }
    }


    override fun addAll(values: Collection<*>) {
        values as Collection<StaffPermissionModel>
        values.forEach { permission ->
            queries.replacePermission(
                permission.trialId,
                permission.scheduledVisitId,
                permission.siteId,
                permission.id
            )
        }
    }

    override fun getAll(): List<StaffPermissionModel> =
        queries.getAll().executeAsList().map { it.toChoice() }

    override fun clear() {
        queries.deleteAll()
    }


    /**
     * An empty id set goes to the query once, as it is. Otherwise the ids go in chunks of at most
     * 500, so 1,200 ids make calls of 500, 500 and 200.
     */
    override fun acceptAll(trialIdsToKeep: Collection<*>) {
        trialIdsToKeep as Collection<Int>
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteNotInTrials(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { chunk ->
                queries.deleteNotInTrials(chunk)
            }
        }
    }

    override fun deleteByTrialIds(trialIds: List<Int>) {
        queries.deleteInTrials(trialIds)
    }
}
