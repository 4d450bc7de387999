/*
 * Delegates each FileManagerInterface call to the matching FileManager method. Only the two
 * document operations also log an analytics TaskEvent carrying the file name, and they log before
 * delegating, so an event is recorded even when the lookup or import yields null.
 */
package com.belvania.fieldtrials.overview.edit.data

import android.content.Context
import android.net.Uri

import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import app.media.FileManager

import java.io.File

class FileManagerWrapper(
    private val fileManager: FileManager,
    private val analytics: EvriVelAnalyticsInterface
) : FileManagerInterface {

    override fun createImageFileUI(context: Context): File {
        // The image calls pass straight through without any analytics event.
        return fileManager.createCameraImageFile(context)
    }

    override fun getImageFileIfExists(filename: String): File? {
        return fileManager.existingPictureFile(filename)
    }

    override fun getDocumentFileIfExists(filename: String): File? {
        analytics.logEvent(AnalyticEvents.TaskEvent("get_document_file", mutableMapOf("file_name" to filename)))
        return fileManager.existingDocumentFile(filename)
    }

    override fun copyAndGetDocumentFile(context: Context?, file: Uri?): File? {
        // The logged name is null when the Uri or its last path segment is null. This copy maps to
        // importDocument.
        analytics.logEvent(AnalyticEvents.TaskEvent("create_document_file", mutableMapOf("file_name" to file?.lastPathSegment)))
        // Context and Uri are forwarded unchanged, nulls included, so null handling rests with
        // FileManager.
        return fileManager.importDocument(context, file)
    }
}
