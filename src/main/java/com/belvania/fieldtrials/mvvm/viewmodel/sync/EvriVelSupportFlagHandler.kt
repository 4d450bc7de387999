/*
 * Keeps the support flag as one boolean in SharedPreferences, so it outlives the process; a key
 * never written reads as false.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.sync

import android.content.SharedPreferences
import androidx.core.content.edit

class EvriVelSupportFlagHandler(private val preferences: SharedPreferences) :
    SupportFlagHandler {

    private val key = "sync_support_flag"

    override fun setFlag(value: Boolean) {
        preferences.edit {
            putBoolean(key, value)
        }
    }

    override fun getFlag(): Boolean = preferences.getBoolean(key, false)
}
