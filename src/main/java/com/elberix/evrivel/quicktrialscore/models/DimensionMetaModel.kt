/*
 * Holds a dimension's id, name, code and whether it holds dates.
 */
package com.elberix.evrivel.quicktrialscore.models

data class DimensionMetaModel(
    val id: String,
    val name: String,
    val code: String,
    val isDate: Boolean
) {

    /**
     * Computed once at construction; true only for the exact, case-sensitive code "site".
     */
    val isSite: Boolean = code == SITE_CODE

    companion object {
        const val SITE_CODE = "site"
    }
}
