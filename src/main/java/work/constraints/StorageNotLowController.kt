/*
 * Holds back work that requires storage not low while the Boolean tracker's current value is
 * false, reporting reason code 9.
 */
package work.constraints

import model.PlaceholderProvider
import storage.Key

/**
 * Controller for [Constraints.requiresStorageNotLow]
 */
internal class StorageNotLowController constructor(
    tracker: Key<Boolean>
) : ConstraintController<Boolean>(tracker) {

    override val index: Int = 9

    override fun hasConstraint(workSpec: PlaceholderProvider): Boolean =
        workSpec.constraints.requiresStorageNotLow()

    override fun isSatisfiedBy(value: Boolean): Boolean = !value
}
