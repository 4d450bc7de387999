/*
 * Contract for sending one file from a local path to a remote path.
 */
package com.elberix.evrivel.quicktrialscore.sync.database

interface FileUploader {
    @Throws(Throwable::class)
    suspend fun upload(
        localPath: String,
        remotePath: String,
    )
}
