/*
 * Holds a trial id, dataset id and nullable expr, with a labelled toString.
 */
package app.trial3

data class PlotDetailsKey(
    val trialId: Int,
    val datasetId: Int,
    val expr: String?,
) {
    override fun toString(): String = "GetPlotDetailsById(trialId=$trialId, datasetId=$datasetId, expr=$expr)"
}
