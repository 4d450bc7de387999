/*
 * Immutable bundle of everything an overview needs: units, filters, trial details, visits, images,
 * actions and grid data, all passed together as one value.
 */
package app.chart

import app.models.UnitModel
import app.plot.filter.OverviewFilterModel
import app.trial4.GridData

/**
 * Entries in visits may be null, and siteName and filterVisitId are optional.
 */
data class OverviewDataModel(
    val unitsById: Map<Int, UnitModel>,
    val squareMeterUnit: UnitModel?,
    val filters: OverviewFilterModel,
    val trialDetails: TrialAndDatasetDetails,
    val visits: List<Visit?>,
    val disabledPlotsPerBrameTor: Map<Int, List<String>>,
    val selectableBrameTorWithOptions: List<BrameTorWithOptions>,
    val measurementImagesById: Map<String, MeasurementImage>,
    val nonPlotDimensionMetaIds: List<Int>,
    val traitActions: List<TrialObservationSessionAction>,
    val filterVisitId: String?,
    val siteName: String?,
    val extraKeys: Set<String>,
    val gridData: GridData
)
