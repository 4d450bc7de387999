/*
 * Builds a trial's chart details by reading datasets, dimension links, dimension metas, dimensions
 * and value types from separate stores in bulk, then joining them in memory on the injected
 * dispatcher. Each dataset gets its dimension groups and value types, value types tied to a meta
 * get that meta looked up, and one dataset may be picked as the base.
 */
package app.trial4

import app.chart.DatasetWithDetails
import app.chart.TrialAndDatasetDetails
import app.data2.LookupSource
import app.data2.SiteLookup
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.GroupDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import app.inappmessaging.storage.TableDao
import app.mapping.DatasetDimensionMetaMapping
import app.models.BrameTorModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.TrialModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class TrialDetailLoader(
    private val trialDetailProvider: SiteLookup,
    private val datasetStore: SetDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val dimensionMetaStore: TableDao,
    private val brameTorStore: GroupDao,
    private val dimensionStore: SyncDao,
    private val visitStore: StoreDao,
    private val dispatcher: CoroutineDispatcher,
) : LookupSource {
    override suspend fun load(trial: TrialModel, version: String?, versionGroup: String?): TrialAndDatasetDetails {
        return withContext(dispatcher) {
            // Scheduled visits are queried only to learn whether this trial has any.
            val hasScheduledVisit = trialDetailProvider.scheduledVisits(listOf(trial.id)).isNotEmpty()
            val datasetSize = datasetStore.getSetSize(trial.id)
            val allDatasets = datasetStore.listSetEntries(trial.id) as List<DatasetModel>
            val datasetsById = allDatasets.associateBy { it.id }
            val datasetDimensions = datasetDimensionMetaStore.listCountsByIds(datasetsById.keys) as List<DatasetDimensionMetaModel>
            val datasetDimensionsByDataset = datasetDimensions.groupBy { it.datasetId }

            val dimensionMasterIds = datasetDimensions.map { it.dimensionMetaId }
            val dimensionMasters = dimensionMetaStore.queryTableMap(dimensionMasterIds.toSet()) as Map<Int, DimensionMetaModel>

            // Dimensions are fetched by the ids found in every link's limits, then grouped by
            // their meta id for the per-dataset join below.
            val dimensionMetaIds = datasetDimensions
                    .flatMap { dimensionTarget -> dimensionTarget.limits.map { it.dimensionId } }
                    .toSet()
            val dimensionsByMetaId = (dimensionStore.listSyncByIds(dimensionMetaIds) as List<DimensionModel>).groupBy { it.dimensionMetaId }

            val valueTypesByDataset = brameTorStore.queryGroupsByIds(datasetsById.keys) as Map<Int, List<BrameTorModel>>

            val filteredDimensionGroupsByDataset = allDatasets.associateWith { dataset ->
                val dimensionTargets = datasetDimensionsByDataset[dataset.id].orEmpty()
                // mapNotNull drops any link whose meta the store did not return, so a dataset can
                // end with fewer groups than links.
                val filteredGroups = dimensionTargets.mapNotNull { dimensionTarget ->
                    val groups = dimensionMasters[dimensionTarget.dimensionMetaId]
                    // Only the dimensions listed in the target's limits are kept
                    val allowedDimensionIds = dimensionTarget.limits.map { it.dimensionId }.toSet()
                    // A meta with no dimensions, or none allowed by the limits, still yields a
                    // mapping with an empty dimension list.
                    val matchingDimensions = groups?.let { dimensionsByMetaId[groups.id] }
                            ?.filter { allowedDimensionIds.contains(it.id) }
                            ?: listOf()
                    groups?.let { DatasetDimensionMetaMapping(dimensionTarget, it, matchingDimensions) }
                }
                val valueTypes = valueTypesByDataset[dataset.id].orEmpty()
                filteredGroups to valueTypes
            }

            // Only value types that reference a meta are kept, so the !! on the next line cannot
            // throw.
            val allValueGroups = valueTypesByDataset.values.flatten().filter { it.dimensionMetaId != null }
            val valueMetaIdToDimensionMetaId = allValueGroups.associate { it.id to it.dimensionMetaId!! }
            val distinctDimensionGroupIds = valueMetaIdToDimensionMetaId.values
            val dimensionGroups = dimensionMetaStore.queryTableMap(distinctDimensionGroupIds) as Map<Int, DimensionMetaModel>
            // The !! throws if the store returned no meta for a referenced id; each entry becomes
            // a one-element list, so value type 5 pointing to meta 2 maps to a list holding meta
            // 2.
            val filteredDimensionGroups = valueMetaIdToDimensionMetaId.mapValues { listOf(dimensionGroups[it.value]!!) }

            // Every dataset, the base one included, appears here with all its groups unfiltered.
            val regularDatasets = filteredDimensionGroupsByDataset.map { dimMetaValueMeta ->
                DatasetWithDetails(dimMetaValueMeta.key, dimMetaValueMeta.value.first, dimMetaValueMeta.value.second)
            }
            // The base is the dataset whose id equals the store's set size, so a size of 3 picks
            // dataset id 3; with no match the base stays null.
            val baseDataset = filteredDimensionGroupsByDataset.keys.firstOrNull { it.id == datasetSize }
            val baseDatasetWithDetails = baseDataset?.let { set ->
                val details = filteredDimensionGroupsByDataset[set]
                // The !! holds because set came from this same map's keys; the base copy keeps
                // only groups whose first has shouldBeUsedForPlot set.
                DatasetWithDetails(
                        set,
                        details!!.first.filter { it.first.shouldBeUsedForPlot },
                        details.second,
                )
            }
            TrialAndDatasetDetails(trial,
                    hasScheduledVisit,
                    baseDatasetWithDetails,
                    regularDatasets,
                    filteredDimensionGroups)
        }
    }
}
