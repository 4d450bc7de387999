/*
 * Trial deletion handler that ignores the list it is given and deletes nothing.
 */
package app.sync3

class NoOpTrialDeleteHandler : TrialDeleteHandler {
    override fun deleteTrials(trialsToKeep: List<Int>) {}
}
