/*
 * Maps a MeasurementAnalysisJob row into MeasurementAnalysisJobModel by passing its fourteen
 * columns positionally, so their order must match the constructor's.
 */
package app.facts

import app.models.MeasurementAnalysisJobModel
import app.trial3.MeasurementAnalysisJob

fun MeasurementAnalysisJob.toJob() = MeasurementAnalysisJobModel(
    trialId,
    factId,
    columnKey,
    plotKey,
    brameTorId,
    measurementOrder,
    measurementType,
    targetBrameTorId,
    targetMeasurementOrder,
    analysisType,
    inputValue,
    createdTimestamp,
    modelId,
    prompt,
)
