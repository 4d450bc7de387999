/*
 * Pairs a log entry with the ExtraModel it concerns, as a LogModel.
 */
package app.models


data class ExtraLogModel(
    override val log: LogEntry,
    override val data: ExtraModel,
) : LogModel
