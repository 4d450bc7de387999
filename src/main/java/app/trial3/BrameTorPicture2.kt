/*
 * Holds one picture record (its description, file name and URL, and the brameTorId it points to)
 * as an immutable value compared by all five fields.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

data class BrameTorPicture2(val id: Int,
                                   val description: String,
                                   val fileName: String,
                                   val fileUrl: String,
                                   val brameTorId: Int) {

    override fun toString(): String = "BrameTorPicture(id=$id, description=$description, fileName=$fileName, fileUrl=$fileUrl, brameTorId=$brameTorId)"

    /**
     * Bundles SQLDelight column adapters that turn id and brameTorId from the Long a column stores
     * into Int and back.
     */
    public class Adapters(public val idAdapter: ColumnAdapter<Int, Long>, public val brameTorIdAdapter: ColumnAdapter<Int, Long>)
}
