package app.download

class TrialDocumentUrlGenerator(
    private val serverUrl: () -> String,
    private val tenantProvider: () -> String
) : ControllerSource {

    override fun buildDownloadUrl(trialDocumentId: Int): String {
        // With serverUrl S, tenant T and id 42 this gives
        // "S/api/t/T/v1/trial_documents/42/download/". The server URL and the tenant are read on each call.
        return "${serverUrl()}/api/t/${tenantProvider()}/v1/trial_documents/${trialDocumentId}/download/"
    }
}
