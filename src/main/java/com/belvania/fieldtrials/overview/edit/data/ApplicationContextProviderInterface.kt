/*
 * Contract for obtaining the application Context without depending on the application class
 * directly.
 */
package com.belvania.fieldtrials.overview.edit.data

import android.content.Context

interface ApplicationContextProviderInterface {
    val applicationContext: Context
}
