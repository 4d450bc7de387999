package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.notification.NotificationTokenHandler
import com.belvania.fieldtrials.activities.TrialDetailViewModel
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.dao.UserDaoInterface
import com.belvania.fieldtrials.managers.SettingsInterface
import com.belvania.fieldtrials.messaging.NotificationDataParserInterface
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.base.SchedulerProviderInterface
import com.belvania.fieldtrials.mvvm.firebase.FirebaseAuthInterface
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.viewmodel.login.LoginViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.main.MainActivityViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.qrreader.QRReaderViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.sendfeedback.SendFeedbackViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SyncActivityViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.sync.SyncViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.trialfilter.TrialFilterViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByTrialViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListByVisitViewModel
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListPagerViewModel
import com.belvania.fieldtrials.session.SessionInterface
import com.belvania.fieldtrials.sync.fragment.SyncProgressViewModel
import com.belvania.fieldtrials.sync.fragment.SyncSelectiveProgressViewModel

import org.koin.dsl.module

/**
 * View Model module for dependency injection
 */
val viewModelModule = module {

    // Every entry uses factory, so each injection builds a new view model rather than sharing one
    // instance.
    factory { mainActivityViewModelDefinition() }
    factory { trialListByTrialViewModelDefinition() }
    factory { trialListByVisitViewModelDefinition() }
    factory { trialListPagerViewModelDefinition() }
    factory { trialFilterViewModelDefinition() }
    factory { sendFeedbackViewModelDefinition() }
    factory { syncActivityViewModelDefinition() }


    factory { QRReaderViewModel(get<ResourceProviderInterface>()) }
    // The explicit type arguments pick each binding by its interface, so every one of these types
    // must be declared in a loaded Koin module. A missing binding only fails at runtime, when a
    // LoginViewModel is first requested.
    factory {
        LoginViewModel(
            get<AppServerInterface>(),
            get<SchedulerProviderInterface>(),
            get<ResourceProviderInterface>(),
            get<FirebaseAuthInterface>(),
            get<SessionInterface>(),
            get<SettingsInterface>(),
            get<UserDaoInterface>(),
            get<EvriVelAnalyticsInterface>(),
            get<NotificationTokenHandler>(),
            get<NotificationDataParserInterface>()
        )
    }
    // The sync view models are also factories, so a screen that injects one of them twice gets two
    // separate objects.
    factory{ syncViewModelDefinition() }
    factory{ syncSelectiveProgressViewModelDefinition() }
    factory{ syncProgressViewModelDefinition() }

    factory { trialDetailViewModelDefinition() }
}
