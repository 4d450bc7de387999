package app.models


/**
 * Fulfils LogModel by pairing one LogEntry with its VisitModel.
 */
data class VisitLogModel(
    override val log: LogEntry,
    override val data: VisitModel
) : LogModel
