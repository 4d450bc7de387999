package canopy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import schema.OutputSchema

@Serializable
data class CanopyResponse(@SerialName("fgcc") val value: Double? = null) {
    companion object {
        /**
         * Fails on first call if the serial name changes, keeping the schema key and the field in
         * step.
         */
        fun createDefault(): OutputSchema {
            // -3 is the index reported for a name the descriptor does not know.
            check(serializer().descriptor.getElementIndex("fgcc") != -3) { "Property serial name does not match fgcc" }

            return OutputSchema.Fields(
                mapOf(
                    "fgcc" to OutputSchema.Range(0.0, 1.0)
                )
            )
        }
    }
}
