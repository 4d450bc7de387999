/*
 * Holds a user record with a required id and email and an optional name, compared and hashed by
 * all three values; toString labels its output User rather than User2.
 */
package app.trial3

class User2(
    val id: String,
    val name: String?,
    val email: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is User2) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (email != other.email) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + email.hashCode()
        return result
    }

    override fun toString(): String = "User(id=$id, name=$name, email=$email)"
}
