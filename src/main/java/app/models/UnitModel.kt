/*
 * Unit record carrying conversionFactor, conversionOffset and the unitSystemId it belongs to.
 */
package app.models


data class UnitModel(
    val id: Int,
    val name: String,
    val description: String,
    val unitCategory: String,
    val conversionFactor: Double,
    val conversionOffset: Double,
    val isDeleted: Boolean,
    val unitSystemId: Int
) : Model
