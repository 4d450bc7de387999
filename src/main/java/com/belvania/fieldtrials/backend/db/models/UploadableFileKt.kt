@file:JvmName("UploadableFileKt")

package com.belvania.fieldtrials.backend.db.models

import api.ApiClient
import com.belvania.fieldtrials.backend.db.dao.FactDao
import app.media.FileManager
import networking.request.BaseRequest
import request.ExtraConfirmRequest
import request.ExtraUploadRequest
import networking.request.MeasurementUploadRequest
import request.PictureConfirmRequest
import se.n_2

/**
 * Unhandled types return an error wrapping IllegalArgumentException instead of throwing.
 */
fun UploadableFile.confirmFileUpload(baseRequest: BaseRequest, api: ApiClient): n_2 =
    when (this) {
        is Extra ->
            api.createItem(
                ExtraConfirmRequest(
                    baseRequest.device,
                    baseRequest.appVersion,
                    this.id.toString()
                )
            )
        is FactDao.FactPictureUploadable -> {
            // A single picture sends null as the item id.
            api.submitForm(
                PictureConfirmRequest(
                    baseRequest.device,
                    baseRequest.appVersion,
                    this.fact.id.toString(),
                    this.index,
                    null
                )
            )
        }
        is FactDao.MultiPictureUploadable -> {
            // Here the item id is sent so the server can match the picture to its item.
            api.submitForm(
                PictureConfirmRequest(
                    baseRequest.device,
                    baseRequest.appVersion,
                    this.fact.id.toString(),
                    this.index,
                    this.item.id,
                )
            )
        }
        else -> n_2.error(IllegalArgumentException())
    }

/**
 * Upload requests take appVersion before device, the reverse of the confirm requests, so keep the
 * argument order.
 */
fun UploadableFile.getFileUploadResponse(baseRequest: BaseRequest, api: ApiClient): n_2 =
    when (this) {
        is Extra ->
            api.updateItem(
                ExtraUploadRequest(
                    baseRequest.appVersion,
                    baseRequest.device,
                    this.id.toString(),
                    this.fileMIMEType
                )
            )
        is FactDao.FactPictureUploadable -> {
            // The MIME type comes from the fact's filename at this index.
            api.updateSettings(
                MeasurementUploadRequest(
                    baseRequest.appVersion,
                    baseRequest.device,
                    this.fact.id.toString(),
                    this.index,
                    FileManager.getMimeType(this.fact.getFilename(this.index)),
                    null
                )
            )
        }
        is FactDao.MultiPictureUploadable -> {
            // The MIME type comes from the item's own name.
            api.updateSettings(
                MeasurementUploadRequest(
                    baseRequest.appVersion,
                    baseRequest.device,
                    this.fact.id.toString(),
                    this.index,
                    FileManager.getMimeType(this.item.name),
                    this.item.id,
                )
            )
        }
        else -> n_2.error(IllegalArgumentException())
    }
