/*
 * Pairs a log entry with the FactModel it concerns, as a LogModel.
 */
package app.models


data class FactLogModel(
    override val log: LogEntry,
    override val data: FactModel,
) : LogModel
