package app.signin

/**
 * What LoginActivity hands the login view model. forcedEmail comes from the "force_login_email"
 * extra and makes the sign-in a re-authentication of that account; launchNotificationTag is the
 * id of the notification that opened the app, if any.
 */
data class LoginArgs(
    val forcedEmail: String?,
    val launchNotificationTag: String?,
    val privacyPolicyUrl: String
)
