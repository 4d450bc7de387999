/*
 * Groups a trial, its dataset details, an optional master dataset, lookup maps keyed by integer
 * id, the required dimension triples, units, a flag for adding facts and the measurement items
 * into one value with read-only properties.
 */
package app.measurement.items

import app.chart.DatasetWithDetails
import app.inappmessaging.storage.SelectableBrameTorOptions
import app.models.BrameTorPictureModel
import app.models.DatasetDimensionMetaModel
import app.models.DimensionMetaModel
import app.models.DimensionModel
import app.models.TrialModel
import app.models.UnitModel

data class MeasurementFragmentDataModel(
    val trial: TrialModel,
    val datasetWithDetails: DatasetWithDetails,
    val masterDatasetWithDetails: DatasetWithDetails?,
    val brameTorIdToChoices: Map<Int, List<SelectableBrameTorOptions>>,
    val brameTorIdToPictures: Map<Int?, List<BrameTorPictureModel>?>,
    val brameTorIdToDimensionMeta: Map<Int, List<DimensionModel>>,
    val requiredDimensionsCombination: List<Triple<DatasetDimensionMetaModel, DimensionMetaModel, List<DimensionModel>>>,
    val canAddFact: Boolean,
    val units: List<UnitModel>,
    val items: List<MeasurementItem>
)
