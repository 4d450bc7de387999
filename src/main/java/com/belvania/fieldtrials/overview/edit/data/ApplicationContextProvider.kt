/*
 * Supplies the application Context by calling FieldTrialsApplication.getInstance() on each access
 * rather than caching it.
 */
package com.belvania.fieldtrials.overview.edit.data

import android.content.Context

import com.belvania.fieldtrials.FieldTrialsApplication

class ApplicationContextProvider : ApplicationContextProviderInterface {
    override val applicationContext: Context
        get() {
            return FieldTrialsApplication.getInstance()
        }
}
