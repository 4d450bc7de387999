/*
 * Returns the PreferenceSettings singleton as the Settings interface; the import aliases swap the
 * names, so Settings here means the concrete class.
 */
package com.belvania.fieldtrials.mvvm.di

import app.media.PreferenceSettings as Settings
import app.media.Settings as SettingsInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SettingsDefinition : Function2<Scope, ParametersHolder, SettingsInterface> {
    override fun invoke(scope: Scope, params: ParametersHolder): SettingsInterface =
        Settings.getInstance()
}
