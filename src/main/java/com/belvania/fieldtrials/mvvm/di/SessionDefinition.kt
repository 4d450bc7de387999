package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.crashReporter.CrashReporterInterface
import com.belvania.fieldtrials.managers.SettingsInterface
import com.belvania.fieldtrials.mvvm.firebase.FirebaseAuthInterface
import com.belvania.fieldtrials.session.Session
import com.belvania.fieldtrials.session.SessionInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SessionDefinition : Function2<Scope, ParametersHolder, SessionInterface> {
    /**
     * Argument order must match Session's constructor. All six types must be resolvable; only
     * Settings, DerivedTraitManager and CountryViewModel are registered in appModule, so the rest
     * must come from another loaded module or get throws.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): SessionInterface =
        Session(
            scope.get<FirebaseAuthInterface>(),
            scope.get<SettingsInterface>(),
            scope.get<EvriVelAnalyticsInterface>(),
            scope.get<CrashReporterInterface>(),
            scope.get<DerivedTraitManager>(),
            scope.get<CountryViewModel>()
        )
}
