package app.sync8

/**
 * Marks the sync records of the local stores as preparing for sync (RecordRemover): the
 * feedback, and the rows of the given trial ids.
 */
interface ItemRemover {
    suspend fun clearFeedback()

    suspend fun deleteRecords(recordIds: List<Int>)
}
