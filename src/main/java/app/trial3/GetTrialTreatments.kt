/*
 * Holds one treatment row of a trial, with its order, its control and disabled flags, and its
 * factor.
 */
package app.trial3

data class GetTrialTreatments(
  public val id: String,
  public val name: String,
  public val order: Int,
  public val isControl: Boolean,
  public val isDisabled: Boolean,
  public val trialId: Int,
  public val treatmentId: String,
  public val factorId: Int,
)
