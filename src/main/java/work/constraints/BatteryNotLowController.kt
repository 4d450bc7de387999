/*
 * Holds back work that requires battery not low while the Boolean tracker reads false, reporting
 * reason code 6.
 */
package work.constraints

import model.PlaceholderProvider
import storage.Key

/**
 * Controller for [Constraints.requiresBatteryNotLow]
 */
internal class BatteryNotLowController(
    tracker: Key<Boolean>
) : ConstraintController<Boolean>(tracker) {

    override val index = 6

    override fun hasConstraint(workSpec: PlaceholderProvider): Boolean =
        workSpec.constraints.requiresBatteryNotLow()

    override fun isSatisfiedBy(value: Boolean): Boolean = !value
}
