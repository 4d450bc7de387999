package work.constraints

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import model.PlaceholderProvider
import state.ConstraintListener
import state.ConstraintState
import storage.Key

/**
 * Tracks a single work constraint through its [tracker] and tells whether work that has this
 * constraint is currently held back by it.
 */
internal abstract class ConstraintController<T> constructor(
    private val tracker: Key<T>
) {

    /** Reason code reported with [ConstraintState.Constrained] for this constraint. */
    abstract val index: Int

    /**
     * Called to initially check if a [PlaceholderProvider] has this particular constraint.
     *
     * @param workSpec The [PlaceholderProvider] to check.
     * @return `true` if the work has this constraint.
     */
    abstract fun hasConstraint(workSpec: PlaceholderProvider): Boolean

    /**
     * Called to check whether a particular value of the tracked state leaves this constraint unmet.
     *
     * @param value The value to check against. Typically a [T] like [NetworkState].
     * @return `true` If the value does not meet this constraint.
     */
    abstract fun isSatisfiedBy(value: T): Boolean

    /**
     * Checks if a particular work is not currently allowed to run because it does not meet the
     * constraint.
     *
     * @param workSpec The [PlaceholderProvider] to check.
     * @return `true` If the work is currently not allowed to run because of this constraint.
     */
    fun isConstrained(workSpec: PlaceholderProvider): Boolean =
        hasConstraint(workSpec) && isSatisfiedBy(tracker.currentState())

    /**
     * Subscribes a [ConstraintListener] to the tracker and maps each [T] value to a
     * [ConstraintState]. The listener is removed when the flow is closed.
     * @return Flow that provides [ConstraintState]s.
     */
    fun track(): Flow<ConstraintState> = callbackFlow {
        // The listener maps each tracked value to a state and sends it with trySend, which does
        // not suspend, so the tracker's callback never waits on the collector. The send result is
        // ignored.
        val listener = object : ConstraintListener<T> {
            override fun onValueChanged(newValue: T) {
                channel.trySend(
                    if (isSatisfiedBy(newValue)) ConstraintState.Constrained(index) else ConstraintState.Unconstrained
                )
            }
        }

        // The listener is registered inside the flow body, so each collector of track() gets its
        // own listener.
        tracker.addListener(listener)

        // awaitClose keeps the flow open until the collector cancels. Removing the listener here
        // stops callbacks into a closed channel.
        awaitClose {
            tracker.removeListener(listener)
        }
    }
}
