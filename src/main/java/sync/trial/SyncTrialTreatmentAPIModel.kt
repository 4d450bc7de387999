/*
 * Holds one decoded trial treatment with its control, disabled and optional flags, an order value
 * and a list of factor numbers.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * isOptional is the only field with a default, so a missing optional key decodes as false.
 */
@Serializable
data class SyncTrialTreatmentAPIModel(
    @SerialName("id")
    val id: Int,

    @SerialName("name")
    val name: String,

    @SerialName("control")
    val isControl: Boolean,

    @SerialName("disabled")
    val isDisabled: Boolean,

    @SerialName("optional")
    val isOptional: Boolean = false,

    @SerialName("order")
    val order: Int,

    @SerialName("factors")
    val factors: List<Int>
)
