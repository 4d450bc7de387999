/*
 * Holds a Long count together with trialId, an optional scheduledVisitId and datasetId as a
 * read-only value, with field-wise equality, a 31-based hash and a text form.
 */
package app.trial3

class ObservationCountPerDataset constructor(
    public val trialId: Int,
    public val scheduledVisitId: Int?,
    public val datasetId: Int,
    public val count: Long
) {
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ObservationCountPerDataset) return false
    if (trialId != other.trialId) return false
    if (scheduledVisitId != other.scheduledVisitId) return false
    if (datasetId != other.datasetId) return false
    if (count != other.count) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = trialId
    result = 31 * result + scheduledVisitId.hashCode()
    result = 31 * result + datasetId
    // count is a Long, so its hashCode() folds the high and low 32 bits into one Int; a null
    // scheduledVisitId adds 0 at the step above.
    result = 31 * result + count.hashCode()
    return result
  }

  /**
   * Prints with the label GetObservationCountPerDataset and the key COUNT for count.
   */
  public override fun toString(): String = "GetObservationCountPerDataset(trialId=${this.trialId}, scheduledVisitId=${this.scheduledVisitId}, datasetId=${this.datasetId}, COUNT=${this.count})"
}
