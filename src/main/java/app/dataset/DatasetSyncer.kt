/*
 * Recomputes two boolean flags on fact rows by checking each fact against dataset, dimension-meta
 * and plot data loaded up front. resolve first builds per-dataset lookup maps, then pages through
 * all facts 10,000 at a time. It sorts the facts whose flag must change into a list to set true
 * and a list to set false, and writes both in chunks of 1000. reject follows the same
 * page-then-write path for the optional flag, using only a per-dataset list of dimension entries.
 * Facts whose flag already matches the result are not written.
 */
package app.dataset

import app.core.sortByKey
import app.facts.GetInvalidFactResult
import app.facts.GetOptionalFactResult
import kotlinx.coroutines.CoroutineDispatcher
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.CounterDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.StorageDao
import app.trial4.MinimalPlotKey
import kotlinx.coroutines.withContext

class DatasetSyncer(
    private val datasetStore: SetDao,
    private val datasetDimensionMetaStore: CounterDao,
    private val factStore: StorageDao,
    private val plotStore: AnalyticsDao,
    private val dispatcher: CoroutineDispatcher,
) : Provider {

    /**
     * validIds collects facts that fail a check but are not flagged yet; they are written with
     * true. invalidIds collects flagged facts that pass every check; they are written with false.
     * Each fact lands in at most one list.
     */
    override suspend fun resolve() {
        withContext(dispatcher) {
            // The stores' Java interfaces hand out raw maps; these are the shapes their
            // implementations fill (app/facts TrialDataRepository, DatasetRepository, PlotRepository2).
            @Suppress("UNCHECKED_CAST")
            val datasetIds = datasetStore.querySetIndex() as Map<Int, Int>
            // The plot dimension metas of each trial's master dataset, keyed by trial and dimension meta.
            @Suppress("UNCHECKED_CAST")
            val datasetDimensions =
                datasetDimensionMetaStore.queryCountsMapByIds(datasetIds.values.toList()) as Map<Pair<Int, Int>, Int>

            @Suppress("UNCHECKED_CAST")
            val datasetDimMetaIds = datasetDimensionMetaStore.queryCountMap() as Map<Pair<Int, Int>, Triple<Int, Int, Boolean>>
            @Suppress("UNCHECKED_CAST")
            val metaDimensions: Map<Int, List<String?>> =
                datasetDimensionMetaStore.queryAllCounts() as Map<Int, List<String?>>
            @Suppress("UNCHECKED_CAST")
            val datasetMap: Map<Int, Int> = datasetStore.querySetEntries() as Map<Int, Int>
            @Suppress("UNCHECKED_CAST")
            val datasetPlots: Map<Int, List<MinimalPlotKey>> = plotStore.mapAnalyticsAll() as Map<Int, List<MinimalPlotKey>>

            val validIds: MutableList<String> = mutableListOf()
            val invalidIds: MutableList<String> = mutableListOf()
            val validDims: MutableMap<Int, MutableList<Pair<Int, Int>>> = mutableMapOf()
            val missingDims: MutableMap<Int, MutableList<Int>> = mutableMapOf()

            // Entries with third set go to validDims only if datasetDimensions has their trial and
            // dimension meta, and are dropped otherwise. Entries without third go to missingDims.
            for ((key, value) in datasetDimMetaIds) {
                // Example: key (7, 3) with value (12, 40, true), and datasetDimensions mapping
                // (12, 3) to 5, adds (40, 5) to validDims[7]. With value (12, 40, false), 40 is
                // added to missingDims[7] instead.
                if (value.third && datasetDimensions.containsKey(value.first to key.second)) {
                    val existing = validDims.getOrPut(key.first) { mutableListOf() }
                    existing.add(value.second to datasetDimensions[value.first to key.second]!!)
                }
                if (!value.third) {
                    val existing = missingDims.getOrPut(key.first) { mutableListOf() }
                    existing.add(value.second)
                }
            }

            // Pages through all facts and collects the ids whose flag has to change.
            var currentId: String? = null
            // Each page starts after the last id of the previous page, and the loop ends after a
            // page comes back empty, so one extra query is always made.
            do {
                @Suppress("UNCHECKED_CAST")
                val page = factStore.listStorageAfter(
                    currentId ?: "",
                    10_000L,
                ) as List<GetInvalidFactResult>
                currentId = page.getOrNull(page.size - 1)?.id

                for (fact in page) {
                    // A fact whose dataset has no datasetMap entry skips every other check and is
                    // put in validIds unless it is already flagged.
                    val entryId = datasetMap[fact.datasetId]

                    if (entryId == null) {
                        if (fact.isInvalid.not()) {
                            validIds.add(fact.id)
                        }
                        continue
                    }

                    // Only the first member of each pair is used here, sorted ascending, so
                    // enrichedDims is built in dimension id order.
                    val validDimensionPairs = validDims[fact.datasetId]
                        ?.map { it.first }
                        ?.sorted()
                        .orEmpty()

                    val enrichedDims: MutableList<String> = mutableListOf()
                    var matched = false

                    // The first required dimension the fact has no value for puts it in validIds,
                    // unless it is already flagged, and ends its processing through matched.
                    for (dimensionId in validDimensionPairs) {
                        val key = fact.dimensions[dimensionId]
                        if (key != null) {
                            enrichedDims.add(key)
                            continue
                        }
                        matched = true
                        if (!fact.isInvalid) {
                            validIds.add(fact.id)
                        }
                        break
                    }
                    if (matched) continue

                    // Runs only when the dataset has required dimensions. The fact's values plus
                    // its reference dimension must appear as a plot key in the list for its
                    // datasetMap entry; otherwise the fact goes to validIds, unless it is already
                    // flagged.
                    if (validDimensionPairs.isNotEmpty()) {
                        val scopedDims =
                            MinimalPlotKey(
                                dimensions = enrichedDims,
                                referenceDimension = fact.referenceDimensionId
                            )
                        val plots: List<MinimalPlotKey> =
                            datasetPlots[entryId].orEmpty()

                        if (!plots.contains(scopedDims)) {
                            if (fact.isInvalid.not()) {
                                validIds.add(fact.id)
                            }
                            continue
                        }
                    }

                    // Each missingDims id needs a non-null value that appears in metaDimensions
                    // under the fact's dataset. Any other value flags the fact.
                    val dims = missingDims[fact.datasetId].orEmpty()
                    for (dim in dims) {
                        val dimValue = fact.dimensions[dim]
                        val meta = metaDimensions[fact.datasetId].orEmpty()
                        if (dimValue != null && meta.contains(dimValue)) {
                            continue
                        }
                        matched = true
                        if (!fact.isInvalid) {
                            validIds.add(fact.id)
                        }
                        break
                    }
                    if (matched) continue

                    // Reached only when every check passed, so a fact that is currently flagged
                    // gets its flag cleared.
                    if (fact.isInvalid) {
                        invalidIds.add(fact.id)
                    }
                }
            } while (page.size > 0)

            // Example: 2,500 ids give three calls, with 1000, 1000 and 500 ids. All true writes
            // finish before any false write starts.
            val validChunks = validIds.chunked(1000)
            validChunks.forEach { chunk ->
                factStore.updateStorageFlags(true, chunk)
            }

            val invalidChunks = invalidIds.chunked(1000)
            invalidChunks.forEach { chunk ->
                factStore.updateStorageFlags(false, chunk)
            }
        }
    }

    /**
     * Flags facts by whether their dimension ids overlap the entries listed for their dataset,
     * paging and writing the same way resolve does.
     */
    override suspend fun reject() {
        withContext(dispatcher) {
            @Suppress("UNCHECKED_CAST")
            val metaDimensions: Map<Int, List<String?>> =
                datasetDimensionMetaStore.queryCountsSnapshot() as Map<Int, List<String?>>
            // An empty snapshot ends the call before any fact is read or written.
            if (metaDimensions.isEmpty()) {
                return@withContext Result.success(Unit)
            }

            val validIds = mutableListOf<String>()
            val invalidIds = mutableListOf<String>()

            var currentId: String? = null
            do {
                @Suppress("UNCHECKED_CAST")
                val page = factStore.listStorageSince(
                    currentId ?: "",
                    10_000L,
                ) as List<GetOptionalFactResult>
                currentId = page.getOrNull(page.size - 1)?.id

                for (fact in page) {
                    // Facts whose dataset has no entry in the snapshot are skipped and keep their
                    // current flag.
                    val matches = metaDimensions[fact.datasetId] ?: continue
                    val dimensionIdSet = fact.dimensionIds.toSet()
                    // Example: entries ["a", "b"] and fact dimension ids ["b", "c"] give relation
                    // true.
                    val relation = matches.any { it in dimensionIdSet }

                    // A non-optional fact with a relation is set true, and an optional fact
                    // without one is set false. A fact in either of the other two cases is already
                    // consistent and is left out.
                    if ((fact.isOptional).not() && relation) {
                        validIds.add(fact.id)
                    }

                    if (fact.isOptional && relation.not()) {
                        invalidIds.add(fact.id)
                    }
                }
            } while (page.size > 0)

            // Writes through setStorageFlags in chunks of 1000, with all true writes before the
            // false ones, as in resolve.
            val validChunks = validIds.chunked(1000)
            validChunks.forEach { chunk ->
                factStore.setStorageFlags(true, chunk)
            }

            val invalidChunks = invalidIds.chunked(1000)
            invalidChunks.forEach { chunk ->
                factStore.setStorageFlags(false, chunk)
            }
        }
    }
}
