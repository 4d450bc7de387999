/*
 * Assembles a Session from seven collaborators, each resolved by explicit type from the Koin
 * scope, and returns it as a SessionInterface; the incoming parameters are ignored.
 */
package com.belvania.fieldtrials.mvvm.di

import app.crashreport.ErrorReporter
import app.media.Settings
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.session.Session
import com.belvania.fieldtrials.session.SessionInterface
import com.google.firebase.auth.FirebaseAuth
import metrics.Analytics
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Kotlin evaluates these arguments left to right, so the first type that cannot be resolved stops
 * construction before the later dependencies are created.
 */
object SessionDefinition : Function2<Scope, ParametersHolder, SessionInterface> {
    /**
     * Argument order must match Session's constructor. All seven types must be resolvable, or get
     * throws.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): SessionInterface =
        Session(
            scope.get<FirebaseAuth>(),
            scope.get<Settings>(),
            scope.get<EvriVelAnalyticsInterface>(),
            scope.get<ErrorReporter>(),
            scope.get<DerivedTraitManager>(),
            scope.get<CountryViewModel>(),
            scope.get<Analytics>()
        )
}
