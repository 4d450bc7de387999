package app.networking.models

/**
 * An extra record whose models name the file URL fileURL.
 */
interface ExtraApiModel : SyncTrialRequestExtraModel {
    val fileURL: String?

    override val fileUrl: String?
        get() = fileURL
}
