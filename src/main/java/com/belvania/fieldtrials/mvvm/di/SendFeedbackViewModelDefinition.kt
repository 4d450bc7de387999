/*
 * Builds a SendFeedbackViewModel for Koin. The object has the shape of a Koin definition: a
 * function from the resolving Scope and the call's ParametersHolder to the instance. It pulls each
 * of the four constructor arguments out of that scope by type.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.feedback.FeedbackModel
import com.belvania.fieldtrials.mvvm.usecase.navigation.CloseSoftKeyboardUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.NavigateBackUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback.SendFeedbackViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SendFeedbackViewModelDefinition :
    Function2<Scope, ParametersHolder, SendFeedbackViewModel> {

    /**
     * Construction depends only on the scope; values passed in parameters are not read, and a
     * missing binding makes get throw when this runs.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SendFeedbackViewModel {
        // FeedbackModel is requested under that exact type; its registration must use the same
        // type, or resolution fails.
        return SendFeedbackViewModel(
            scope.get<ResourceProviderInterface>(),
            scope.get<NavigateBackUseCase>(),
            scope.get<CloseSoftKeyboardUseCase>(),
            scope.get<FeedbackModel>(),
        )
    }

}
