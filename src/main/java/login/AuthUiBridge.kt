package login

import app.signin.SignInAction
import app.signin.SignInResult

/** Runs a sign-in, including any provider screen it needs. */
interface AuthUiBridge {
    suspend fun signIn(request: SignInAction): SignInResult
}
