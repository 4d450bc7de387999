package app.download

/**
 * Builds the URL a trial document is downloaded from.
 */
interface ControllerSource {
    fun buildDownloadUrl(trialDocumentId: Int): String
}
