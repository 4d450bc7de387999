/*
 * Immutable customer record with an integer id and a name, typed as a Model.
 */
package app.models


data class CustomerModel(
        val id: Int,
        val name: String
) : Model
