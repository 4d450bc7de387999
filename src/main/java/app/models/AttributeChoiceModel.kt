/*
 * Holds one choice of an attribute choice list by id and name.
 */
package app.models

data class AttributeChoiceModel(
    val id: Int,
    val name: String)
