package app.functional

import app.auth.ClientProvider

class DatabaseUploadWorkflow(
    private val deviceInfoProvider: ClientProvider,
    private val databaseUploadChecker: StringMatcher,
    private val databaseFilePathProvider: Describable,
    private val databaseUploader: MapSuspendFunction,
) : ThreeArgSuspendFunction {

    override suspend fun invoke(canUpload: Function2<*, *, *>, beforeUpload: Function1<*, *>) {
        // The Java interface hands the two suspend lambdas over as the functions they compile to.
        @Suppress("UNCHECKED_CAST")
        canUpload as suspend (String) -> Boolean
        @Suppress("UNCHECKED_CAST")
        beforeUpload as suspend () -> Unit
        val deviceId = deviceInfoProvider.getClient().identifier
        // The checker runs for every device, even when canUpload later refuses.
        val matches = databaseUploadChecker.matches(deviceId)
        // Upload only when both the caller and the checker allow it for this device
        if (canUpload(deviceId)) {
            if (matches) {
                // Runs only when both checks pass, and before the file path is read.
                beforeUpload()
                val dbPath = databaseFilePathProvider.describe()
                // The value becomes the name that the uploader resolves into a remote path.
                databaseUploader(mapOf(dbPath to "shared_db"))
            }
        }
    }

}
