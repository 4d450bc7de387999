/*
 * Describes an attribute of a dimension, with flags derived once from its type string.
 */
package com.elberix.evrivel.quicktrialscore.models

data class AttributeMetaModel(
    val id: String,
    val name: String,
    val code: String,
    val type: String,
    val internalOrder: Int,
    val dimensionMetaId: String,
) {
    /**
     * Exact, case-sensitive match against the constants below.
     */
    val isLocationType: Boolean = type == LOCATION_TYPE
    val isChoiceType: Boolean = type == CHOICE_TYPE
    companion object {
        const val LOCATION_TYPE = "gps"
        const val CHOICE_TYPE = "attr_choice_list"
    }
}
