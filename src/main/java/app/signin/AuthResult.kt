/*
 * Models an auth operation's outcome as either success or a failure carrying an AuthError.
 */
package app.signin

sealed class AuthResult {
    object Success : AuthResult()

    data class Failure(val error: AuthError) : AuthResult()
}
