/*
 * Holds one row of six fields (id, name, optional unitId, type, datasetId and optional
 * unitCategory) and gives it value semantics: two rows are equal only when all six fields match,
 * and the hash folds the same six fields so equal rows hash alike.
 */
package app.trial3

import app.models.MeasurementType2

class BrameTorRow(
    val id: Int,
    val name: String,
    val unitId: Int?,
    val type: MeasurementType2,
    val datasetId: Int,
    val unitCategory: String?)
{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BrameTorRow) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (unitId != other.unitId) return false
        if (type != other.type) return false
        if (datasetId != other.datasetId) return false
        if (unitCategory != other.unitCategory) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        // A null unitId adds 0, the same as a unitId of 0, so those two rows share a hash
        // contribution while equals still tells them apart.
        result = 31 * result + (unitId?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + datasetId
        result = 31 * result + (unitCategory?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "GetMeasurementMetasForTrialWithoutScheduledVisit(id=$id, name=$name, unitId=$unitId, type=$type, datasetId=$datasetId, unitCategory=$unitCategory)"
    }
}
