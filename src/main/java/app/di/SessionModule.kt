package app.di

import com.belvania.fieldtrials.mvvm.di.SessionDefinition
import com.belvania.fieldtrials.session.SessionInterface
import org.koin.dsl.module

/**
 * The user session that ScreenRouter and the screens it builds look up: signs in with the
 * FirebaseAuth single, keeps the user in the app's Settings. Part of AppModules.getAppModule().
 */
internal val sessionModule = module {
    single<SessionInterface>(definition = SessionDefinition)
}
