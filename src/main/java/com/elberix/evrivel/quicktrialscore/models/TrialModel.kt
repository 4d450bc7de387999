/*
 * Holds a trial's id, name and optional planting date, with a factory that builds one from the
 * date as text.
 */
package com.elberix.evrivel.quicktrialscore.models

import co.touchlab.kermit.Logger
import kotlinx.datetime.LocalDate

data class TrialModel (
    val id: String,
    val name: String,
    val scheduledPlantingDate: LocalDate?
) {
    companion object {
        fun fromStringDate(id: String, name: String, scheduledPlantingDate: String?): TrialModel {
            var localDate: LocalDate? = null
            try {
                // A null input skips parsing, and LocalDate.parse expects ISO yyyy-MM-dd text.
                localDate = scheduledPlantingDate?.let {
                    LocalDate.parse(it)
                }
            } catch (ex: IllegalArgumentException) {
                // A malformed date is logged, and the trial is still built, with a null date,
                // instead of the call failing.
                Logger.e(ex, "TrialModel") { "parse failed" }
            }

            return TrialModel (
                id = id,
                name = name,
                scheduledPlantingDate = localDate
            )
        }
    }
}
