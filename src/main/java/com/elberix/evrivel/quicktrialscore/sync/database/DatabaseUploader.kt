/*
 * Declares the contract for uploading a set of databases and checking them, reporting failure
 * through exceptions rather than a return value.
 */
package com.elberix.evrivel.quicktrialscore.sync.database

import com.elberix.evrivel.quicktrialscore.sync.exceptions.ConfirmationException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.UploadFailedException
import java.util.concurrent.CancellationException

interface DatabaseUploader {
    @Throws(UploadFailedException::class, ConfirmationException::class, CancellationException::class)
    suspend fun uploadAndVerify(databases: Map<String, String>)
}
