package login

import app.models.UserModel
import app.signin.LoginProvider

/** Keeps the signed-in user. */
interface SessionHandler {
    fun logIn(user: UserModel, loginProvider: LoginProvider)
}
