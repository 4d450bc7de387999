/*
 * Holds the arguments for creating a visit as one serializable value: optional scheduled-visit and
 * trial details, plus a count state and a flag for whether a date is required.
 */
package app.createvisit

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import app.trial4.CountState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the serialized type identifier stable even if this class is renamed
 * or moved.
 */
@Serializable
@SerialName("com.belvania.fieldtrials.mvvm.viewmodel.main.createvisit.CreateVisitArgs")
public data class CreateVisitArgs(
    val scheduledVisitId: Int?,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val scheduledDate: LocalDate?,
    val scheduledVisitName: String?,
    val trialId: Int?,
    val trialName: String?,
    val measurementCountString: String?,
    val countState: CountState,
    val isDateRequired: Boolean,
) {
    public companion object {
        /**
         * Default with every nullable field null, count state UNKNOWN, and a date still required.
         */
        public val EMPTY: CreateVisitArgs = CreateVisitArgs(
            scheduledVisitId = null,
            scheduledDate = null,
            scheduledVisitName = null,
            trialId = null,
            trialName = null,
            measurementCountString = null,
            countState = CountState.UNKNOWN,
            isDateRequired = true
        )
    }
}
