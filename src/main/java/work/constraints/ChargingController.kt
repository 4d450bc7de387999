/*
 * Holds back work that requires charging while the ChargingTracker's current value is false,
 * reporting reason code 5 in Constrained states.
 */
package work.constraints

import model.PlaceholderProvider
import storage.ChargingTracker

/**
 * Controller for [Constraints.requiresCharging]
 */
internal class ChargingController constructor(
    tracker: ChargingTracker
) : ConstraintController<Boolean>(tracker) {

    override val index = 5

    override fun hasConstraint(workSpec: PlaceholderProvider): Boolean =
        workSpec.constraints.requiresCharging()

    override fun isSatisfiedBy(value: Boolean): Boolean = !value
}
