package app.database2

import app.db.sql.SchemaFactory
import java.util.Comparator

/**
 * The single schema factory that every getFactory call returns.
 */
object AppSchema : SchemaFactory<AppDatabase2> {
    // Never usable for ordering: any comparison fails.
    class UnusedComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            // Throws even when both arguments are non-null.
            throw NullPointerException()
        }
    }

}
