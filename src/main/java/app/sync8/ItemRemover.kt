package app.sync8

/**
 * Removes sync records from the local stores (RecordRemover): the sent feedback, and the rows of
 * the given record ids.
 */
interface ItemRemover {
    suspend fun clearFeedback()

    suspend fun deleteRecords(recordIds: List<Int>)
}
