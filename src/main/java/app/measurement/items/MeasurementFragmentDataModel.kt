package app.measurement.items

import app.chart.DatasetWithDetails
import app.models.TrialModel

/**
 * Unlike the other maps, pictures accept a null meta id key and a null list;
 * masterDatasetWithDetails may be absent.
 */
data class MeasurementFragmentDataModel(
    val trial: TrialModel,
    val datasetWithDetails: DatasetWithDetails,
    val masterDatasetWithDetails: DatasetWithDetails?,
    val brameTorIdToChoices: Map<Int, List<Choice>>,
    val brameTorIdToPictures: Map<Int?, List<PictureWithDetails>?>,
    val brameTorIdToDimensionMeta: Map<Int, List<DimensionMetaEntity>>,
    val requiredDimensionsCombination: List<DimensionGroup>,
    val canAddFact: Boolean,
    val units: List<Unit>,
    val items: List<MeasurementItem>
)
