/*
 * String helpers for checking email-address syntax and reading file extensions.
 */
package app.core

private val EMAIL_PATTERN =
    Regex("^[a-zA-Z0-9+._%&'*\\-+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+$")

fun String.getFileExtension(): String {
    val index = lastIndexOf(".")
    // No dot or a trailing dot gives an empty string; "a.B" gives "b".
    return if (index == -1 || index == length - 1) {
        ""
    } else {
        substring(index + 1).lowercase()
    }
}

fun String.isValidEmail() = EMAIL_PATTERN.matches(this)
