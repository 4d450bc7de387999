/*
 * Describes how one dimension meta is set up inside a dataset, with its limits.
 */
package app.models


data class DatasetDimensionMetaModel(
    val id: Int,
    val order: Int,
    val internalOrder: Int,
    val visibility: String,
    val isRequired: Boolean,
    val shouldBeUsedForPlot: Boolean,
    val shouldAllowCreation: Boolean,
    val datasetId: Int,
    val dimensionMetaId: Int,
    val limits: List<DatasetDimensionMetaLimitModel>,
): Model {
    /**
     * True only for the exact lowercase value "anonymize"; any other visibility gives false.
     */
    val anonymized = visibility == "anonymize"
    companion object

}
