/*
 * Named unit system record whose companion builds a fixed default with id 1 on each call.
 */
package app.models


data class UnitSystemModel(
    val id: Int,
    val name: String
) : Model {
    companion object {
        fun defaultUnitSystem(): UnitSystemModel {
            return UnitSystemModel(
                id = 1,
                name = "Default"
            )
        }
    }
}
