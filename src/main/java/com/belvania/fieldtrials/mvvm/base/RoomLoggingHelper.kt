package com.belvania.fieldtrials.mvvm.base

import androidx.sqlite.db.SupportSQLiteQuery

object RoomLoggingHelper {
    fun getStringSql(query: SupportSQLiteQuery): String {
        return query.sql
    }

    /**
     * Format [query] by substituting its positional arguments with [args].
     *
     * Note that this does not support named parameters.
     */
    fun getStringSql(query: String?, args: Array<Any>?): String {
        // Each "?" becomes "%s" in order. For "a = ? AND b = ?" with [5, x] this gives "a = 5 AND
        // b = x". Too few args throws, and extra ones are ignored.
        if (query != null && args != null) {
            return String.format(query.replace("%", "%%").replace("?", "%s"), *args)
        }
        // A null query or null args yields an empty string.
        return ""
    }
}
