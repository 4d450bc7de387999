package app.signin

/** What the login screen asks the sign-in bridge to do. */
sealed class SignInAction {
    /** password is only used by LoginProvider.PASSWORD; email is the login hint for the others. */
    data class SignInRequest(
        val provider: LoginProvider,
        val email: String?,
        val password: String? = null
    ) : SignInAction()
}
