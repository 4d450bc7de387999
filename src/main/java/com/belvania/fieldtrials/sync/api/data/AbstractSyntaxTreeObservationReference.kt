/*
 * Holds a parsed reference to an observation: a required brameTorCode, plus an optional dataset
 * code and an optional scheduled visit code, compared field by field.
 */
package com.belvania.fieldtrials.sync.api.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class AbstractSyntaxTreeObservationReference {
  @JsonProperty("dataset_code")
  var datasetCode: String? = null

  /**
   * Read from the JSON key measurement_meta_code. It is the only required field and must be set
   * before equals or hashCode run, while the two nullable codes each add 0 to the hash when null.
   */
  @JsonProperty("measurement_meta_code")
  lateinit var brameTorCode: String

  @JsonProperty("scheduled_visit_code")
  var scheduledVisitCode: String? = null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as AbstractSyntaxTreeObservationReference

    if (brameTorCode != other.brameTorCode) return false
    if (datasetCode != other.datasetCode) return false
    if (scheduledVisitCode != other.scheduledVisitCode) return false

    return true
  }

  override fun hashCode(): Int {
    var result = brameTorCode.hashCode()
    result = 31 * result + (datasetCode?.hashCode() ?: 0)
    result = 31 * result + (scheduledVisitCode?.hashCode() ?: 0)
    return result
  }

}
