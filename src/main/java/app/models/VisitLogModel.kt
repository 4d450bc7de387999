package app.models


/**
 * Fulfils LogModel by pairing one LogEntry with its VisitData.
 */
data class VisitLogModel(
    override val log: LogEntry,
    override val data: VisitData
) : LogModel
