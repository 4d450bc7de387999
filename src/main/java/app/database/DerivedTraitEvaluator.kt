package app.database

import app.models.AttributeMetaModel
import app.models.BrameTorLimitModel
import app.models.BrameTorModel
import app.models.DatasetDimensionMetaModel
import app.models.DatasetModel
import app.models.DerivedTraitModel
import app.models.DimensionMetaModel
import app.models.Observation
import app.models.ScheduledVisitModel
import app.trial3.DerivedTraitOperationQueries
import app.trial3.DerivedTraitUnitQueries
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel as CoreAttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel as CoreBrameTorModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel as CoreDatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel as CoreDatasetModel
import com.elberix.evrivel.quicktrialscore.models.DerivedTraitModel as CoreDerivedTraitModel
import com.elberix.evrivel.quicktrialscore.models.DimensionAttributeReferenceModel as CoreDimensionAttributeReferenceModel
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel as CoreDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.ObservationReferenceModel as CoreObservationReferenceModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel as CoreScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel as CoreScheduledVisitObservationModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The v2 sync's AggregationEvaluator (app/sync10/DataSyncer) on the core's derived-trait manager,
 * the one the app builds (DerivedTraitManagerDefinition): a synced trial's derived-trait formulas
 * are parsed and their tables created from the trial's models, turned into the core's models
 * (ids as text, types by their API names); preparing the data of derived traits goes to the
 * manager too; the derived traits' units and their calculation queries by scheduled visit are read
 * from the shared store's tables. The app's own engine behind this interface (DerivedDataRepository)
 * is a kept-out copy of the core's.
 */
class DerivedTraitEvaluator(
    private val manager: DerivedTraitManager,
    private val unitQueries: DerivedTraitUnitQueries,
    private val operationQueries: DerivedTraitOperationQueries,
) : AggregationEvaluator {

    /**
     * The lists in DataSyncer's order: datasets, measurement metas, scheduled visits, scheduled
     * visit observations, dimension metas, attribute metas, dataset dimension metas and the
     * tenant's units (the core's parser reads no units).
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun aggregateAll(
        datasets: List<*>, measurementMetas: List<*>, scheduledVisits: List<*>, scheduledVisitObservations: List<*>,
        dimensionMetas: List<*>, attributeMetas: List<*>, datasetDimensionMetas: List<*>, units: List<*>
    ): Any {
        manager.parseFormulasAndCreateTables(
            (datasets as List<DatasetModel>).map { it.toCore() },
            (measurementMetas as List<BrameTorModel>).map { it.toCore() },
            (scheduledVisits as List<ScheduledVisitModel>).map { it.toCore() },
            (scheduledVisitObservations as List<Observation>).map { it.toCore() },
            (dimensionMetas as List<DimensionMetaModel>).map { it.toCore() },
            (attributeMetas as List<AttributeMetaModel>).map { it.toCore() },
            (datasetDimensionMetas as List<DatasetDimensionMetaModel>).map { it.toCore() },
        )
        return Unit
    }

    /** Prepares the data of the given derived traits (measurement meta ids). */
    override suspend fun aggregateValues(measurementMetaIds: Collection<*>): Any =
        manager.prepareDataForDerivedTraits(measurementMetaIds.map { it.toString() }).getOrThrow()

    /** The units (measurement meta id and unit label) of the given derived traits (measurement meta ids). */
    @Suppress("UNCHECKED_CAST")
    override suspend fun aggregate(measurementMetaIds: Collection<*>): Any = withContext(Dispatchers.IO) {
        (measurementMetaIds as Collection<Int>).chunked(500).flatMap { unitQueries.getByMeasurementIds(it).executeAsList() }
    }

    /**
     * The calculation queries of the given derived traits (measurement meta ids) for the given scheduled visits: by
     * meta id, then visit id, the query and its result columns (stored joined with commas).
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun aggregateBy(measurementMetaIds: Collection<*>, scheduledVisitIds: Collection<*>): Any = withContext(Dispatchers.IO) {
        (measurementMetaIds as Collection<Int>).chunked(500)
            .flatMap { operationQueries.getCalculationQuery(it, scheduledVisitIds as Collection<Int?>).executeAsList() }
            .groupBy { it.brameTorId }
            .mapValues { (_, rows) -> rows.associate { it.scheduledVisitId to (it.operation to it.columns.split(",")) } }
    }
}

private fun DatasetModel.toCore() = CoreDatasetModel(id.toString(), trialId.toString(), name, code, order)

private fun BrameTorModel.toCore() = CoreBrameTorModel(
    id = id.toString(),
    code = code,
    datasetId = datasetId.toString(),
    name = name,
    order = order,
    internalOrder = internalOrder,
    type = type.value,
    unitId = unitId?.toString(),
    measurementTypeId = measurementTypeId?.toString(),
    datasetDimensionMetaId = datasetDimensionMetaId?.toString(),
    helpText = helpText,
    dimensionMetaId = dimensionMetaId?.toString(),
    limitTo = dimensionsToSelect.map { (it as? BrameTorLimitModel)?.dimensionId ?: it.toString() },
    allowCreateDimension = shouldAllowCreatingDimension,
    autoFill = shouldAutoFill,
    useForPlantingDate = shouldBeUsedForPlantingDate,
    disableGpsPrecisionCheck = isLocationPrecisionCheckDisabled,
    derived = isDerived,
    derivedTraitFormula = derivedTraitFormula?.toCore(),
    derivedTraitUnit = derivedTraitUnit?.toCore(),
)

private fun DerivedTraitModel.toCore(): CoreDerivedTraitModel = CoreDerivedTraitModel(
    operation,
    constValue,
    constUnit,
    plotDimensionAttribute?.let { CoreDimensionAttributeReferenceModel(it.dimensionCode, it.dimensionAttributeCode) },
    observationReference?.let { CoreObservationReferenceModel(it.brameTorCode, it.datasetCode, it.scheduledVisitCode) },
    children.map { it.toCore() },
)

private fun ScheduledVisitModel.toCore() =
    CoreScheduledVisitModel(id.toString(), trialId.toString(), name, code, order, daysAfterPlanting)

/** The app's observation keeps the observed measurement meta under dimensionId. */
private fun Observation.toCore() = CoreScheduledVisitObservationModel(id.toString(), scheduledVisitId.toString(), dimensionId.toString())

private fun DimensionMetaModel.toCore() = CoreDimensionMetaModel(id.toString(), name, slug.orEmpty(), isDate)

private fun AttributeMetaModel.toCore() =
    CoreAttributeMetaModel(id.toString(), name, code, type.label, internalOrder, dimensionMetaId.toString())

private fun DatasetDimensionMetaModel.toCore() =
    CoreDatasetDimensionMetaModel(id.toString(), datasetId.toString(), dimensionMetaId.toString(), internalOrder, order, shouldBeUsedForPlot)
