package app.signin

/**
 * The ways a user can sign in. AuthManager maps each value to an auth2.AuthProvider, so a new
 * value needs a mapping there too.
 */
enum class LoginProvider {
    GOOGLE,
    APPLE,
    MICROSOFT,
    PASSWORD
}
