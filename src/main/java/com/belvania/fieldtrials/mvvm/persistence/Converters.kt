/*
 * Room type converters that map a Date to and from its epoch-millisecond Long, passing null
 * through in both directions.
 */
package com.belvania.fieldtrials.mvvm.persistence

import androidx.room.TypeConverter

import java.util.Date

object Converters {

    @JvmStatic
    @TypeConverter
    fun toDate(dateLong: Long?): Date? {
        return dateLong?.let { Date(it) }
    }

    @JvmStatic
    @TypeConverter
    fun fromDate(date: Date?): Long? {
        return date?.time
    }
}
