package auth2

import app.signin.LoginProvider

/** Reads a stored sign-in method back as the login screen's provider. */
object AuthProviderMapper {
    fun toLoginProvider(provider: AuthProvider): LoginProvider = when (provider) {
        AuthProvider.GOOGLE -> LoginProvider.GOOGLE
        AuthProvider.MICROSOFT -> LoginProvider.MICROSOFT
        AuthProvider.PASSWORD -> LoginProvider.PASSWORD
        AuthProvider.APPLE -> LoginProvider.APPLE
    }
}
