/*
 * Holds a trial's settings in one flat, immutable value: plot layout and spacing, planting date,
 * field-walking choices, accuracy and editing flags, sync state, the ids and display names of its
 * crop, cultivation, field preparation and irrigation, and the fields of one attached file. The
 * file fields, fileId through trialId, are all nullable, so an instance can describe a trial with
 * no file at all. As a data class it compares, hashes and copies by every field.
 */
package app.trial3

import kotlinx.datetime.LocalDate

/**
 * The nulls mark which values may be absent: the plot numbers (plants through plotWidth), the
 * planting date, version, permissionHash, each lookup id and name, and each file field can be
 * null. The text settings, state, every flag, requiredLocationAccuracy and unitSystemId cannot. So
 * code that reads plotLength or cropName must handle null, while code that reads plotDesign or
 * unitSystemId need not.
 */
data class TrialDetails(  val id: Int,
                          val name: String,
                          val description: String,
                          val code: String,
                          val plants: Int?,
                          val spaceBetweenRows: Double?,
                          val spaceInsideRows: Double?,
                          val squareMetersPerPlot: Double?,
                          val rowsPerPlot: Int?,
                          val plotLength: Double?,
                          val plotWidth: Double?,
                          val plotDesign: String,
                          val border: String,
                          val scheduledPlantingDate: LocalDate?,
                          val fieldSelection: String,
                          val walkOrder: String,
                          val startingCorner: String,
                          val requiredLocationAccuracy: Int,
                          val disablePicturesFromGallery: Boolean,
                          val warnLocationAccuracy: Boolean,
                          val customPlotNumbers: Boolean,
                          val allowCreateDimension: Boolean,
                          val shouldEnforceReasonForEditingObservations: Boolean,
                          val showWarningForMissingRequiredMeasurements: Boolean,
                          val canEdit: Boolean,
                          val state: String,
                          val version: String?,
                          val permissionHash: String?,
                          val enableBidirectionalSync: Boolean,
                          val stageId: String?,
                          val cropId: String?,
                          val cultivationTypeId: String?,
                          val fieldPreparationTypeId: String?,
                          val irrigationTypeId: String?,
                          val unitSystemId: Int,
                          val cropName: String?,
                          val objectiveName: String?,
                          val fieldPreparationName: String?,
                          val cultivationName: String?,
                          val irrigationName: String?,
                          val fileId: Int?,
                          val mimeType: String?,
                          val fileName: String?,
                          val userFileName: String?,
                          val trialId: Int?
) {

    // Replaces the generated text with the same properties in declaration order, under the label
    // GetTrialDetailsAndDocuments and with fileId printed as id_. Log output therefore shows those
    // names rather than TrialDetails and fileId. A null value prints as null: with no file
    // attached, the tail reads id_=null, mimeType=null, fileName=null, userFileName=null,
    // trialId=null.
    override fun toString(): String = "GetTrialDetailsAndDocuments(id=$id, name=$name, description=$description, code=$code, plants=$plants, spaceBetweenRows=$spaceBetweenRows, spaceInsideRows=$spaceInsideRows, squareMetersPerPlot=$squareMetersPerPlot, rowsPerPlot=$rowsPerPlot, plotLength=$plotLength, plotWidth=$plotWidth, plotDesign=$plotDesign, border=$border, scheduledPlantingDate=$scheduledPlantingDate, fieldSelection=$fieldSelection, walkOrder=$walkOrder, startingCorner=$startingCorner, requiredLocationAccuracy=$requiredLocationAccuracy, disablePicturesFromGallery=$disablePicturesFromGallery, warnLocationAccuracy=$warnLocationAccuracy, customPlotNumbers=$customPlotNumbers, allowCreateDimension=$allowCreateDimension, shouldEnforceReasonForEditingObservations=$shouldEnforceReasonForEditingObservations, showWarningForMissingRequiredMeasurements=$showWarningForMissingRequiredMeasurements, canEdit=$canEdit, state=$state, version=$version, permissionHash=$permissionHash, enableBidirectionalSync=$enableBidirectionalSync, stageId=$stageId, cropId=$cropId, cultivationTypeId=$cultivationTypeId, fieldPreparationTypeId=$fieldPreparationTypeId, irrigationTypeId=$irrigationTypeId, unitSystemId=$unitSystemId, cropName=$cropName, objectiveName=$objectiveName, fieldPreparationName=$fieldPreparationName, cultivationName=$cultivationName, irrigationName=$irrigationName, id_=$fileId, mimeType=$mimeType, fileName=$fileName, userFileName=$userFileName, trialId=$trialId)"
}
