/*
 * Builds the two server calls around uploading an UploadableFile. getFileUploadResponse requests
 * an upload URL and confirmFileUpload reports a finished upload. Both branch on the concrete type.
 * An Extra uses the file endpoints, keyed by its id. The two FactDao wrappers use the measurement
 * endpoints, keyed by fact id and mmInternalOrder, and the multi variant also sends a picture id.
 * Any other implementation returns a Single that fails with IllegalArgumentException rather than
 * throwing, so a new UploadableFile type must be added to both functions or its uploads fail at
 * subscription.
 */
@file:JvmName("UploadableFileKt")

package com.belvania.fieldtrials.backend.db.models

import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.backend.db.dao.FactDao
import app.media.FileManager
import com.elberix.evrivel.quicktrialscore.networking.models.request.BaseRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmFileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.ConfirmMeasurementUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.FileUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.request.MeasurementUploadRequest
import com.elberix.evrivel.quicktrialscore.networking.models.response.ConfirmFileUploadResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.UploadURLResponse
import io.reactivex.rxjava3.core.Single

/**
 * Device and app version are taken from baseRequest, and only the identifying fields differ per
 * branch.
 */
internal fun UploadableFile.confirmFileUpload(baseRequest: BaseRequest, api: AppServerInterface): Single<ConfirmFileUploadResponse> =
    when (this) {
        is Extra ->
            api.confirmFileUploaded(
                ConfirmFileUploadRequest(
                    baseRequest.device,
                    baseRequest.appVersion,
                    this.id.toString()
                )
            )
        is FactDao.FactUploadableFile -> {
            // Passes null for the picture id, so the request names the file only by fact id and
            // mmInternalOrder.
            api.confirmMeasurementUploaded(
                ConfirmMeasurementUploadRequest(
                    baseRequest.device,
                    baseRequest.appVersion,
                    this.fact.id.toString(),
                    this.mmInternalOrder,
                    null
                )
            )
        }
        is FactDao.FactMultiUploadableFile -> {
            // Same request as the single-file case plus picture.id, identifying one picture among
            // those held for this fact and order.
            api.confirmMeasurementUploaded(
                ConfirmMeasurementUploadRequest(
                    baseRequest.device,
                    baseRequest.appVersion,
                    this.fact.id.toString(),
                    this.mmInternalOrder,
                    this.picture.id,
                )
            )
        }
        else -> Single.error(IllegalArgumentException())
    }

/**
 * These request constructors take appVersion before device, the reverse of the confirm requests
 * above. An Extra supplies its stored fileMIMEType, while facts derive theirs from a name.
 */
internal fun UploadableFile.getFileUploadResponse(baseRequest: BaseRequest, api: AppServerInterface): Single<UploadURLResponse> =
    when (this) {
        is Extra ->
            api.getFileUploadUrl(
                FileUploadRequest(
                    baseRequest.appVersion,
                    baseRequest.device,
                    this.id.toString(),
                    this.fileMIMEType
                )
            )
        is FactDao.FactUploadableFile -> {
            // The MIME type comes from the fact's file name for this mmInternalOrder, resolved
            // through FileManager.getMimeType.
            api.getMeasurementUploadUrl(
                MeasurementUploadRequest(
                    baseRequest.appVersion,
                    baseRequest.device,
                    this.fact.id.toString(),
                    this.mmInternalOrder,
                    FileManager.getMimeType(this.fact.getFilename(this.mmInternalOrder)),
                    null
                )
            )
        }
        is FactDao.FactMultiUploadableFile -> {
            // Here the MIME type comes from the picture's own name instead of the fact's file
            // name.
            api.getMeasurementUploadUrl(
                MeasurementUploadRequest(
                    baseRequest.appVersion,
                    baseRequest.device,
                    this.fact.id.toString(),
                    this.mmInternalOrder,
                    FileManager.getMimeType(this.picture.name),
                    this.picture.id,
                )
            )
        }
        else -> Single.error(IllegalArgumentException())
    }
