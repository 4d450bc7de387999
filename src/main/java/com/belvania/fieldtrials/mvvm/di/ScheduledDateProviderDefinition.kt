/*
 * Resolves a ScheduledDateProvider by turning the caller's trial argument into a list, taking the
 * database wrapper and analytics service from the scope, and passing all of them to the definition
 * registered under the withParams qualifier.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.analytics.AnalyticService
import com.elberix.evrivel.quicktrialscore.dataProvider.ScheduledDateProvider
import com.elberix.evrivel.quicktrialscore.models.TrialModel
import com.elberix.evrivel.quicktrialscore.utils.NativeDatabaseWrapper
import com.belvania.fieldtrials.backend.db.models.Fact
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object ScheduledDateProviderDefinition : Function2<Scope, ParametersHolder, ScheduledDateProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ScheduledDateProvider {
        // Accepts either a list of trials or a single trial
        val trials: List<TrialModel> = try {
            parameters.getOrNull<List<TrialModel>>()
                ?: throw DefinitionParameterException("No value found for type '${List::class.getFullName()}'")
        } catch (e: DefinitionParameterException) {
            // A lone TrialModel becomes a one-element list; when neither form was passed, this
            // throw escapes the catch and fails the resolution.
            listOf(
                parameters.getOrNull<TrialModel>()
                    ?: throw DefinitionParameterException("No value found for type '${TrialModel::class.getFullName()}'")
            )
        }
        val databaseWrapper: NativeDatabaseWrapper = scope.get()
        val analyticService: AnalyticService = scope.get()
        return scope.get(named("withParams")) {
            // Arguments are positional, so this order must match what the withParams definition
            // expects.
            parametersOf(
                databaseWrapper,
                Fact.N_MEASUREMENT_META,
                trials,
                analyticService
            )
        }
    }
}
