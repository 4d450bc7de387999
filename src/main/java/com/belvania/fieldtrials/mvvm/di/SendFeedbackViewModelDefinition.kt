package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.repository.SendFeedbackRepository
import com.belvania.fieldtrials.mvvm.usecase.navigation.CloseSoftKeyboardUseCase
import com.belvania.fieldtrials.mvvm.usecase.navigation.NavigateBackUseCase
import com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback.SendFeedbackViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SendFeedbackViewModelDefinition :
    Function2<Scope, ParametersHolder, SendFeedbackViewModel> {

    override fun invoke(scope: Scope, it: ParametersHolder): SendFeedbackViewModel {
        // SendFeedbackRepository is requested under that exact type, not an interface type like
        // the other repositories. Its registration must use the same type, or resolution fails.
        return SendFeedbackViewModel(
            scope.get<ResourceProviderInterface>(),
            scope.get<NavigateBackUseCase>(),
            scope.get<CloseSoftKeyboardUseCase>(),
            scope.get<SendFeedbackRepository>(),
        )
    }

}
