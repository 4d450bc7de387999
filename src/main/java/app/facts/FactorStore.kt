/*
 * Keeps treatments and their factor links in two tables, one per query object. A write stores the
 * treatment row first, then one factor row per factor. A read groups the joined rows by treatment
 * id and makes one Dataset2 per row. Removal in acceptAll, deleteByTrialIds and clear handles
 * factor rows before treatment rows.
 */
package app.facts

import app.inappmessaging.storage.RateLimitDao
import app.models.Dataset2
import app.models.TreatmentDimensionModel
import app.models.TreatmentModel
import app.trial3.TreatmentFactorQueries
import app.trial3.TreatmentQueries
import app.trial3.GetTrialTreatments

class FactorStore(
    private val queries: TreatmentQueries,
    private val factorQueries: TreatmentFactorQueries
) :
    RateLimitDao {
    override fun listLimitsByIds(treatmentIds: Collection<*>): List<TreatmentDimensionModel> {
        // An empty id set returns at once without a query. Otherwise the ids are cast to String
        // and queried in chunks of 500, with results joined in chunk order, so 1,001 ids mean
        // three queries.
        return if (treatmentIds.isEmpty()) {
            emptyList()
        } else {
            treatmentIds.map { it as String }.chunked(500).flatMap { chunk ->
                factorQueries.getTreatmentDimensions(chunk).executeAsList()
            }
        }.map {
            // factorId becomes datasetDimensionMetaLimitId.
            TreatmentDimensionModel(
                datasetDimensionMetaLimitId = it.factorId,
                datasetDimensionMetaId = it.datasetDimensionMetaId,
                treatmentId = it.treatmentId,
                dimensionId = it.dimensionId

            )
        }

    }

    override fun replaceAll(values: List<*>) {
        values as List<TreatmentModel>
        values.forEach { treatment ->
            queries.insert(
                id = treatment.id,
                name = treatment.name,
                order = treatment.order,
                isControl = treatment.isControl,
                isDisabled = treatment.isDisabled,
                trialId = treatment.trialId
            )
            // Each factor is linked by the id of the treatment inserted just above.
            treatment.factors.forEach { factor ->
                factorQueries.insertFactor(treatment.id, factor.factorId)

            }

        }
    }


    override fun acceptAll(trialIdsToKeep: Collection<*>) {
        trialIdsToKeep as Collection<Int>
        if (trialIdsToKeep.isEmpty()) {
            factorQueries.deleteFactorsNotInTrials(trialIdsToKeep)
            queries.deleteByTrialIds(trialIdsToKeep)
        } else {
            // Within each chunk, factors are deleted before treatments. An empty id set makes one
            // call of each with the empty set.
            trialIdsToKeep.chunked(500).forEach { chunk ->
                factorQueries.deleteFactorsNotInTrials(chunk)
                queries.deleteByTrialIds(chunk)
            }
        }
    }

    override fun deleteByTrialIds(trialIds: List<Int>) {
        factorQueries.deleteFactorsInTrials(trialIds)
        queries.deleteInTrials(trialIds)
    }

    /**
     * groupBy keeps ids in order of first appearance. Name, order and flags come from the first
     * row. For example, rows (7, f1) and (7, f2) give one treatment 7 with factors f1 and f2.
     */
    override fun getAll(): List<TreatmentModel> =
        queries.getAllTreatments().executeAsList().groupBy { it.id }.map { (treatmentId, rows) ->
            val first = rows.first()
            TreatmentModel(treatmentId, first.name, first.order, first.isControl, first.isDisabled, rows.map { row -> Dataset2(row.factorId) }, first.trialId)
        }

    /**
     * Factor rows go before treatment rows, as in acceptAll.
     */
    override fun clear() {
        factorQueries.deleteAll()
        queries.deleteAll()
    }

    override fun listLimitsById(trialId: Int): List<TreatmentModel> {

        val treatments: Iterable<GetTrialTreatments> = queries.getTrialTreatments(trialId).executeAsList()

        // Groups rows the same way as getAll, but only for one trial's rows.
        return treatments
            .groupBy { it.id }
            .map { (treatmentId, rows) ->

                val first = rows.first()

                TreatmentModel(
                    id = treatmentId,
                    name = first.name,
                    order = first.order,
                    isControl = first.isControl,
                    isDisabled = first.isDisabled,
                    trialId = first.trialId,
                    factors = rows.map { row -> Dataset2(row.factorId) }
                )
            }
    }
}
