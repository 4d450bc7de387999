/*
 * Holds an attribute choice list: its id, name and ordered choices.
 */
package app.models


data class AttributeChoiceListModel(
    val id: Int,
    val name: String,
    val choices: List<AttributeChoiceModel>
) : Model
