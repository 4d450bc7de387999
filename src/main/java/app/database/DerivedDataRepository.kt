/*
 * Runs derived-data work on the given dispatcher and keeps the operation store, unit store and
 * database in step. aggregateAll is the main path: it packs every input list into one
 * DatasetIndex, has the parser turn it into parsed queries per derived trait, caches those,
 * replaces the stored unit titles, then executes every table-creation statement. aggregateValues
 * replays cached statements for given keys, and the other two methods only read from the stores.
 * All SQL goes through insertAllStatements, which runs statements one at a time.
 */
package app.database

import app.cash.sqldelight.db.SqlDriver
import app.trial4.DatasetIndex
import app.entities.TitleItem
import app.inappmessaging.storage.CacheOps
import app.inappmessaging.storage.ListDao
import app.models.BrameTorModel
import app.models.UnitModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class DerivedDataRepository(
    private val parser: ObservationProvider,
    private val unitParser: UnitParser,
    private val operationStore: CacheOps,
    private val unitStore: ListDao,
    private val sqlDriver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : AggregationEvaluator {


    /**
     * Store reads are moved onto the injected dispatcher, so callers on any thread can suspend
     * here.
     */
    override suspend fun aggregate(ids: Collection<Int>) = withContext(dispatcher) {
        unitStore.listByIds(ids)
    }

    override suspend fun aggregateBy(cached: Collection<Int>, fresh: Collection<Int>) = withContext(dispatcher) {
        operationStore.mergeCache(cached, fresh)
    }

    override suspend fun aggregateAll(
        variables: List<VariableModel>,
        derivedTraits: List<BrameTorModel>,
        units: List<UnitModel>,
        experiments: List<ExperimentModel>,
        treatments: List<TreatmentModel>,
        plots: List<PlotModel>,
        scheduledVisits: List<ScheduledVisitModel>,
        observations: List<ObservationModel>
    ) = withContext(dispatcher) {
        val data = DatasetIndex(
            variables,
            treatments,
            derivedTraits,
            plots,
            units,
            scheduledVisits,
            experiments,
            observations
        )
        val statements = parser.toMap(data)

        operationStore.putCachedValues(statements)

        // A trait with no unit, or whose unit yields no title, is dropped. For example, a trait
        // whose unit is the constant "kg" becomes TitleItem(id, "kg").
        val unitTitlesChanged = derivedTraits.map {
            val title = it.derivedTraitUnit?.let { unit -> unitParser.getTitle(unit) }
            if (title == null) null
            else TitleItem(it.id, title)
        }.filterNotNull()

        unitStore.replaceAll(unitTitlesChanged)

        // Queries of all traits are flattened into one list in the iteration order of the parsed
        // map.
        insertAllStatements(statements.values.map { it.tableCreationQueries }.flatten())
    }

    override suspend fun aggregateValues(keys: Collection<ObservationIndexModel>) = withContext(dispatcher) {
        operationStore.getCachedValues(keys).let {
            // Both cached lists are merged as sets, so a statement present in either or both runs
            // once: first-list order, then new ones from the second.
            insertAllStatements(it.first.toSet().union(it.second.toSet()))
        }
    }

    private suspend fun insertAllStatements(statements: Collection<String>) {
        statements.forEach {
            // Each statement is awaited before the next starts, so statements run strictly in
            // collection order.
            sqlDriver.execute(null, it, 0).await()
        }
    }

}
