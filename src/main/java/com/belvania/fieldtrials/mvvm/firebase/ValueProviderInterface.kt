/*
 * Key-based lookup of long and string settings, implemented by FirebaseValueProvider.
 */
package com.belvania.fieldtrials.mvvm.firebase

interface ValueProviderInterface {
    fun getLong(key: String): Long
    fun getString(key: String): String
}
