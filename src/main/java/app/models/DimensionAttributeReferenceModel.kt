/*
 * Holds a pair of codes that name a dimension attribute. Equality and hashing go by value, so two
 * instances with the same codes compare equal and work as one key in hash-based collections.
 */
package app.models

class DimensionAttributeReferenceModel(
    val dimensionCode: String,
    val dimensionAttributeCode: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DimensionAttributeReferenceModel) return false

        if (dimensionCode != other.dimensionCode) return false
        if (dimensionAttributeCode != other.dimensionAttributeCode) return false

        return true
    }

    /**
     * Mixes both codes in order, so swapped pairs such as (a, b) and (b, a) usually hash
     * differently; this must stay consistent with equals.
     */
    override fun hashCode(): Int = 31 * dimensionCode.hashCode() + dimensionAttributeCode.hashCode()

    override fun toString(): String =
        "DimensionAttributeReferenceModel(" +
            "dimensionCode=$dimensionCode, " +
            "dimensionAttributeCode=$dimensionAttributeCode" +
            ")"
}
