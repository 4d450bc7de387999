/*
 * Holds a user's string id, email and optional name.
 */
package app.models


data class UserModel(
    val id: String,
    val name: String?,
    val email: String
) : Model
