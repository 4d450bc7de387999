/*
 * Immutable record of one trial's code, description, plot layout, planting date, field setup and
 * attached documents. Plant count, spacing, plot size and row fields are nullable, so readers must
 * handle absent values, while border and fieldSelection are always non-null strings.
 */
package app.chart

import app.models.TrialDocumentModel
import kotlinx.datetime.LocalDate

data class TrialDetailDataModel(
    val id: Int,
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
    val border: String,
    val scheduledPlantingDate: LocalDate?,
    val fieldSelection: String,
    val objective: String?,
    val cropName: String?,
    val cultivationTypeName: String?,
    val fieldPreparationTypeName: String?,
    val irrigationTypeName: String?,
    val documents: List<TrialDocumentModel>
)
