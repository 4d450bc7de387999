/*
 * Maps a decoded observation reference to ObservationReferenceModel and passes any null dataset or
 * visit code through unchanged.
 */
@file:JvmName("AbstractSyntaxTreeObservationReferenceAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response

import com.elberix.evrivel.quicktrialscore.models.ObservationReferenceModel

fun AbstractSyntaxTreeObservationReferenceAPIModel.toObservationReferenceModel(): ObservationReferenceModel {
	// Positional arguments: brameTorCode first, then dataset and visit codes, matching the
	// constructor order.
	return ObservationReferenceModel(
		this.brameTorCode,
		this.datasetCode,
		this.scheduledVisitCode
	)
}
