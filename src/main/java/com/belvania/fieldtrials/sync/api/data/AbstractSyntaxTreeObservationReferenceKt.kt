/*
 * Copies the three fields of a parsed observation reference into an ObservationReferenceModel,
 * keeping nulls as they are.
 */
package com.belvania.fieldtrials.sync.api.data

import app.models.ObservationReferenceModel

fun AbstractSyntaxTreeObservationReference.toObservationReferenceModel(): ObservationReferenceModel {
  return ObservationReferenceModel(
      brameTorCode = this.brameTorCode,
      datasetCode = this.datasetCode,
      scheduledVisitCode = this.scheduledVisitCode
  )
}
