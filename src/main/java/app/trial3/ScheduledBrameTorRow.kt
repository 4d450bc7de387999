/*
 * Holds one row pairing a scheduled visit (id and name) with a BrameTor entry (id, name, optional
 * unitId and unitCategory, type and datasetId). Equality compares all eight fields, and the hash
 * is built from the same fields in the same order, so equal rows always hash alike.
 */
package app.trial3

import app.models.MeasurementType2

class ScheduledBrameTorRow(
    val scheduledVisitId: Int,
    val scheduledVisitName: String,
    val brameTorId: Int,
    val brameTorName: String,
    val unitId: Int?,
    val type: MeasurementType2,
    val datasetId: Int,
    val unitCategory: String?)
{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScheduledBrameTorRow) return false

        if (scheduledVisitId != other.scheduledVisitId) return false
        if (scheduledVisitName != other.scheduledVisitName) return false
        if (brameTorId != other.brameTorId) return false
        if (brameTorName != other.brameTorName) return false
        if (unitId != other.unitId) return false
        if (type != other.type) return false
        if (datasetId != other.datasetId) return false
        if (unitCategory != other.unitCategory) return false
        return true
    }

    /**
     * Starts from scheduledVisitId and folds each later field with the multiplier 31. Int fields
     * enter as their own value. A null unitId or unitCategory adds 0, so a null unitId hashes like
     * a unitId of 0, although equals still separates the two.
     */
    override fun hashCode(): Int {
        var result = scheduledVisitId
        result = 31 * result + scheduledVisitName.hashCode()
        result = 31 * result + brameTorId
        result = 31 * result + brameTorName.hashCode()
        result = 31 * result + (unitId?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + datasetId
        result = 31 * result + (unitCategory?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "GetMeasurementMetasForTrialWithScheduledVisitWithoutVisit(scheduledVisitId=$scheduledVisitId, scheduledVisitName=$scheduledVisitName, brameTorId=$brameTorId, brameTorName=$brameTorName, unitId=$unitId, type=$type, datasetId=$datasetId, unitCategory=$unitCategory)"
    }
}
