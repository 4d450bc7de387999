/*
 * Keeps trials and their sites in two tables through TrialIndexQueries and SiteIndexQueries, and
 * rebuilds trial models with nested sites from the joined selectWithSites rows. Writes run in a
 * transaction: replaceAll inserts each trial and then its sites, deleteSchedules clears both
 * tables and inserts the given list, and saveSchedules sets sync flags by trial id. getAll reads
 * once, while createScheduler returns a Flow whose ProfileFlowCollector regroups every emitted row
 * list the same way. Each list method maps the rows of one query into id-value pairs.
 */
package app.facts

import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.inappmessaging.storage.ScheduleDao
import app.models.SiteIndexModel
import app.models.TrialIndexModel
import app.trial3.GetWithSites
import app.trial3.SiteIndexQueries
import app.trial3.TrialIndexQueries
import app.trial4.IdValuePair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

class ProfileRepository(
    private val queries: TrialIndexQueries,
    private val siteQueries: SiteIndexQueries
) : ScheduleDao {
    override fun replaceAll(values: List<*>) {
        queries.transaction {
            // Nothing is deleted first, and the list cast is unchecked, so a wrong element type
            // surfaces as ClassCastException inside insertProfiles while the transaction is open.
            @Suppress("UNCHECKED_CAST")
            insertProfiles(values as List<TrialIndexModel>, this@ProfileRepository, this)
        }
    }

    override fun deleteSchedules(values: List<TrialIndexModel>) {
        // The given list becomes the whole contents: clear and replaceAll each start their own
        // transaction block while this one is open.
        queries.transaction {
            replaceProfiles(this@ProfileRepository, values, this)
        }
    }

    override fun saveSchedules(values: Map<Int, Boolean>) {
        // Each map key is the trial id passed to updateSyncFlag, and its value is the flag stored.
        queries.transaction {
            applyFlags(values, this@ProfileRepository, this)
        }
    }

    override fun listSchedules(): List<IdValuePair> {
        return siteQueries.getOrderedListOfUniquePartners().executeAsList().map { IdValuePair(it.partnerId.toString(), it.partner) }
    }

    override fun createScheduler(context: CoroutineContext): Flow<List<TrialIndexModel>> {
        // asFlow re-runs selectWithSites when its tables are notified of changes, mapToList
        // executes the query on the given context, and ProfileFlow turns each row list into trial
        // models.
        val flow = queries.selectWithSites().asFlow().mapToList(context)
        return ProfileRepository.ProfileFlow(flow)
    }

    override fun getAll(): List<TrialIndexModel> {
        // Rows are grouped by trial id in first-seen order, trial fields come from the first row
        // of each group, and rows with a null trialId add no site. Example: rows (1, site 10), (1,
        // site 11), (2, trialId null) give trial 1 with two sites and trial 2 with none.
        return queries.selectWithSites().executeAsList()
            .groupBy { it.id }
            .map { (id, values) ->
                val first = values.first()
                // Site fields id_ and name_ are forced non-null, so a row with trialId set but
                // either of them null throws NullPointerException.
                TrialIndexModel(
                    id = id,
                    name = first.name,
                    cropName = first.cropName,
                    cropId = first.cropId,
                    description = first.description,
                    type = first.type,
                    scheduledPlantingDate = first.scheduledPlantingDate,
                    version = first.version,
                    isSelectedForSync = first.isSelectedForSync,
                    sites = values
                        .filter {  row -> row.trialId != null}
                        .map { site -> SiteIndexModel(
                            id = site.id_!!,
                            name = site.name_!!,
                            customer = site.customer,
                            customerId = site.customerId,
                            partner = site.partner,
                            partnerId = site.partnerId
                        ) }
                )
            }
    }

    override fun clear() {
        // Site rows are deleted before trial rows, both in one transaction.
        queries.transaction {
            clearSiteData(this@ProfileRepository, this)
        }
    }

    override fun listDueSchedules(): List<IdValuePair> {
        // Each distinct site name serves as both the id and the value.
        return siteQueries.getOrderedListOfUniqueSiteNames().executeAsList().map { IdValuePair(it, it) }
    }

    override fun listExpiredSchedules(): List<IdValuePair> {
        return queries.listCropIdAndNames().executeAsList().map { IdValuePair(it.cropId, it.cropName) }
    }

    override fun listActiveSchedules(): List<IdValuePair> {
        return queries.listIdAndNames().executeAsList().map { IdValuePair(it.id.toString(), it.name) }
    }

    override fun listQueuedSchedules(): List<IdValuePair> {
        return siteQueries.getOrderedListOfUniqueCustomers().executeAsList().map { IdValuePair(it.customerId.toString(), it.customer) }
    }

    private fun clearSiteData(repository: ProfileRepository, transaction: TransactionWithoutReturn) {
        repository.siteQueries.deleteAll()
        repository.queries.deleteAll()
    }

    private fun insertProfiles(list: List<TrialIndexModel>, repository: ProfileRepository, transaction: TransactionWithoutReturn) {
        // Each trial row is inserted before its sites, and every site carries profile.id as its
        // trial link.
        for (profile in list) {
            repository.queries.insert(profile.id, profile.name, profile.cropName, profile.cropId, profile.description, profile.type, profile.scheduledPlantingDate, profile.version, profile.isSelectedForSync)
            for (site in profile.sites) {
                repository.siteQueries.insert(site.id, site.name, site.customer, site.partner, site.customerId, site.partnerId, profile.id)
            }
        }
    }

    private fun replaceProfiles(repository: ProfileRepository, list: List<TrialIndexModel>, transaction: TransactionWithoutReturn
    ) {
        repository.clear()
        repository.replaceAll(list)
    }

    private fun applyFlags(map: Map<Int, Boolean>, repository: ProfileRepository, transaction: TransactionWithoutReturn) {
        for (entry in map.entries) {
            repository.queries.updateSyncFlag(entry.value, entry.key)
        }
    }

    /**
     * Nothing is read until collect is called; each collection collects source again through a new
     * ProfileFlowCollector wrapping that collector.
     */
    class ProfileFlow(
        val source:  Flow<List<GetWithSites>>): Flow<List<TrialIndexModel>>
    {
        override suspend fun collect(collector: FlowCollector<List<TrialIndexModel>>) {
            source.collect(ProfileFlowCollector(collector))
        }

        class ProfileFlowCollector(
            val delegate: FlowCollector<List<TrialIndexModel>>): FlowCollector<List<GetWithSites>> {
            override suspend fun emit(value: List<GetWithSites>) {
                // Same grouping and site mapping as getAll, applied to every list the query emits;
                // an empty list emits an empty model list.
                val rows: Map<Int, List<GetWithSites>> = value.groupBy { it.id }
                val out = rows
                    .map {
                            (id, values) ->
                        values.first().let {
                                first -> TrialIndexModel(
                            id = id,
                            name = first.name,
                            cropName = first.cropName,
                            cropId = first.cropId,
                            description = first.description,
                            type = first.type,
                            scheduledPlantingDate = first.scheduledPlantingDate,
                            version = first.version,
                            isSelectedForSync = first.isSelectedForSync,
                            sites = values
                                .filter { it.trialId != null}
                                .map { site -> SiteIndexModel(
                                    id = site.id_!!,
                                    name = site.name_!!,
                                    customer = site.customer,
                                    customerId = site.customerId,
                                    partner = site.partner,
                                    partnerId = site.partnerId
                                ) }
                        )
                        }
                    }
                delegate.emit(out)
            }

        }

    }
}
