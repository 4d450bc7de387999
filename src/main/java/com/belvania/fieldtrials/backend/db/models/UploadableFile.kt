package com.belvania.fieldtrials.backend.db.models

import java.io.File

/**
 * The upload extensions handle only Extra and the two FactDao picture types. Other implementations
 * get an error result.
 */
interface UploadableFile {
    val file: File
    val fileName: String

    fun markUploaded()
}
