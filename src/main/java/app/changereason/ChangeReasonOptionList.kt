/*
 * Supplies a fixed list of options, given by the caller, through the ChangeReasonProvider
 * contract.
 */
package app.changereason

class ChangeReasonOptionList(
  override val options: List<ChangeReasonOption>,
) : ChangeReasonProvider
