/*
 * Holds one document record tied to a trial: id, MIME type, file name, user file name and trial
 * id. It compares and hashes all five fields. It also nests a pair of column adapters that convert
 * id and trialId between Int and Long.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class TrialDocument2(
    val id: Int,
    val mimeType: String,
    val fileName: String,
    val userFileName: String,
    val trialId: Int)

{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrialDocument2) return false

        if (id != other.id) return false
        if (mimeType != other.mimeType) return false
        if (fileName != other.fileName) return false
        if (userFileName != other.userFileName) return false
        if (trialId != other.trialId) return false
        return true
    }

    /**
     * The hash folds the fields in declaration order with the multiplier 31, so equal documents
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + fileName.hashCode()
        result = 31 * result + userFileName.hashCode()
        result = 31 * result + trialId
        return result
    }

    override fun toString(): String {
        return "TrialDocument(id=$id, mimeType=$mimeType, fileName=$fileName, userFileName=$userFileName, trialId=$trialId)"
    }
    /**
     * Groups the two Int-to-Long adapters for the id and trialId columns, with no logic of its
     * own.
     */
    class TrialDocumentAdapters(
        val idAdapter: ColumnAdapter<Int, Long>,
        val trialIdAdapter: ColumnAdapter<Int, Long>,
    )
}
