/*
 * Records fact values in two places: a storage write through StorageDao, then an entry in the
 * progress log through ProgressDao. Each log entry gets two freshly generated ids from the
 * IdGenerator. recordFact stores an empty value, while recordJob takes its positions and measured
 * value from an analysis job.
 */
package app.analysis

import app.core.IdGenerator
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.StorageDao
import app.models.MeasurementAnalysisJobModel

internal class FactRecorder (
    private val factStore: StorageDao,
    private val factLogStore: ProgressDao,
    private val uuidProvider: IdGenerator
) : Navigator {
    override fun recordFact(factId: String, order: Int, targetOrder: Int) {
        factStore.writeStorage(factId, order, targetOrder, "")
        // The log entry repeats the storage arguments; two separate newUuid calls fill its two id
        // positions.
        factLogStore.saveProgress(factId,
            uuidProvider.newUuid(),
            uuidProvider.newUuid(),
            order,
            targetOrder,
            "")
    }

    override fun recordJob(
        job: MeasurementAnalysisJobModel,
        measurementValue: String
    ) {
        // The job's targetMeasurementOrder and targetBrameTorId fill the order and
        // targetOrder positions, followed by the measured value.
        factStore.writeStorage(
            job.factId,
            job.targetMeasurementOrder,
            job.targetBrameTorId, measurementValue)
        // Mirrors the storage write into the log with the same fact id, positions and measured
        // value.
        factLogStore.saveProgress(job.factId,
            uuidProvider.newUuid(),
            uuidProvider.newUuid(),
            job.targetMeasurementOrder,
            job.targetBrameTorId,
            measurementValue)
    }

}
