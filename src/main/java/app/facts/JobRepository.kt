/*
 * Stores measurement analysis jobs through the generated MeasurementAnalysisJobQueries and
 * converts rows to models with toJob on every read. Bulk upserts in addAll run inside one
 * transaction, while acceptAll and the single-job deletes issue separate statements; trial id
 * lists go out in slices of at most 500.
 */
package app.facts

import app.cash.sqldelight.TransactionWithoutReturn
import app.inappmessaging.storage.DisplayDao
import app.models.MeasurementAnalysisJobModel
import app.trait.action.CanopyType
import app.trial3.MeasurementAnalysisJobQueries

class JobRepository(
    private val queries: MeasurementAnalysisJobQueries,
) : DisplayDao {

    override fun clear() = queries.deleteAllJobs()
    /**
     * Reads every row and maps each with toJob; an empty table gives an empty list.
     */
    override fun getAll() = queries.getAllJobs().executeAsList().map { it.toJob() }

    override fun acceptAll(results: Collection<*>) {
        // Elements are cast to Int; an empty list still sends one deleteJobsNotIn call with that
        // empty list, and otherwise there is one call per slice of at most 500 ids.
        val trialIdsToKeep = results.map { it as Int }
        if (trialIdsToKeep.isEmpty()) {
            queries.deleteJobsNotIn(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach {
                queries.deleteJobsNotIn(it)
            }
        }
    }

    /**
     * Upserts every job. It is called only from addAll, so it always runs inside that
     * transaction. Chunking groups the calls but does not change which rows are written. An empty
     * collection issues no query.
     */
    private fun insertJobs(
        collections: Collection<MeasurementAnalysisJobModel>,
        transaction: TransactionWithoutReturn,
    ) {
        if (collections.isEmpty()) {
            collections.forEach { value ->
                queries.upsertJob(
                    value.inputValue,
                    value.timestamp,
                    value.columnKey,
                    value.plotKey,
                    value.targetBrameTorId,
                    value.targetMeasurementOrder,
                    value.modelId,
                    value.prompt,
                    value.factId,
                    value.brameTorId,
                    value.analysisType,
                    value.trialId,
                    value.measurementOrder,
                    value.measurementType,
                )
            }
        } else {
            collections.chunked(500).forEach {
                it.forEach { value ->
                    queries.upsertJob(
                        value.inputValue,
                        value.timestamp,
                        value.columnKey,
                        value.plotKey,
                        value.targetBrameTorId,
                        value.targetMeasurementOrder,
                        value.modelId,
                        value.prompt,
                        value.factId,
                        value.brameTorId,
                        value.analysisType,
                        value.trialId,
                        value.measurementOrder,
                        value.measurementType,
                    )
                }
            }
        }
    }

    /**
     * Every element is cast inside the transaction block, so a non-model element throws before the
     * first upsert, and the exception ends the transaction, which rolls it back.
     */
    override fun addAll(values: Collection<*>) = queries.transaction { insertJobs(values.map { it as MeasurementAnalysisJobModel }, this) }
    /**
     * executeAsOneOrNull returns null when no row matches and throws when more than one does; a
     * row that is found is mapped with toJob.
     */
    override fun getDisplayState(
        factId: String,
        i: Int,
        analysisType: CanopyType,
    ) = queries.getLatestJob(
        factId,
        i,
        analysisType,
    ).executeAsOneOrNull()?.toJob()

    /**
     * Deletes by factId and measurement order i, with no filter on analysis type.
     */
    override fun setDisplayState(
        factId: String,
        i: Int,
    ) = queries.deleteJobsByMeasurement(factId, i)

    /**
     * Matches only on factId, brameTorId and analysisType. The job's other fields play no
     * part in which row is deleted.
     */
    override fun setDisplayCallback(job: MeasurementAnalysisJobModel) = queries.deleteJob(
        job.factId,
        job.brameTorId,
        job.analysisType,
    )
}
