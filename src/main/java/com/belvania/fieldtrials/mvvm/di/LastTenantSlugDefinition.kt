/*
 * Returns the last tenant slug from the scope's Settings, or an empty string when none is stored,
 * so the result is never null.
 */
package com.belvania.fieldtrials.mvvm.di

import app.media.Settings as SettingsInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LastTenantSlugDefinition : Function2<Scope, ParametersHolder, String> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): String =
        scope.get<SettingsInterface>().lastTenantSlug ?: ""
}
