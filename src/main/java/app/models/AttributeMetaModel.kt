/*
 * Attribute metadata; isLocation and isChoice derive from type at construction, and copy() with a
 * new type recomputes them.
 */
package app.models


data class AttributeMetaModel(
    val id: Int,
    val name: String,
    val code: String,
    val type: AttributeType,
    val internalOrder: Int,
    val dimensionMetaId: Int,
    val choiceListId: Int?,
) : Model {
    val isLocation: Boolean = type == AttributeType.LOCATION
    val isChoice: Boolean = type == AttributeType.CHOICE
}
