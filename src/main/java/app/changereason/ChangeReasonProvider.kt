package app.changereason

/**
 * The reasons a user can give for changing a saved observation value.
 */
interface ChangeReasonProvider {
    val options: List<ChangeReasonOption>
}
