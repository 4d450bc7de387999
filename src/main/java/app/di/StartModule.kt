package app.di

import android.content.pm.ApplicationInfo
import app.models.AppConfig
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.backend.db.dao.BaseDao
import com.belvania.fieldtrials.backend.db.models.User
import com.belvania.fieldtrials.mvvm.firebase.ValueProviderInterface
import java.util.Locale
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * What the program's start and the sign-in look up beside the screens' definitions: the settings
 * of the app's server client and the user table that tells whether a user is stored.
 * Part of AppModules.getAppModule().
 */
internal val startModule = module {
    // The server client's settings, as the core's API gets them (mvvm/di/ApiDefinition): the
    // server-URL setting, language and country ("en_US"), 3000 ms for the ID token and the v2
    // timeout of remote config (seconds); debuggable builds log the calls. Built anew on each
    // request, so a server URL changed on the change-server screen applies at once.
    factory {
        AppConfig(
            isDebug = androidContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
            baseURL = FieldTrialsApplication.getBaseUrl(),
            languageCode = "${Locale.getDefault().language}_${Locale.getDefault().country}",
            tokenTimeout = 3000L,
            requestTimeout = 1000 * get<ValueProviderInterface>().getLong("v2_timeout_seconds")
        )
    }
    // The signed-in user's table (LocalUserStore): the DAO of the app's OrmLite helper.
    single<BaseDao<*, String>> {
        (androidContext() as FieldTrialsApplication).db.getDao<BaseDao<User, String>, User>(User::class.java)
    }
}
