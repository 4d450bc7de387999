package app.di

import com.belvania.fieldtrials.mvvm.di.SessionDefinition
import com.belvania.fieldtrials.session.SessionInterface
import com.elberix.evrivel.quicktrialscore.di.DerivedTraitFormulaParserDefinition
import com.elberix.evrivel.quicktrialscore.di.DerivedTraitParserDefinition
import com.elberix.evrivel.quicktrialscore.di.DerivedTraitQueryGeneratorDefinition
import com.elberix.evrivel.quicktrialscore.di.ObservationReferenceHandlerDefinition
import org.koin.dsl.module

/**
 * The user session that ScreenRouter and the screens it builds look up: signs in with the
 * FirebaseAuth single, keeps the user in the app's Settings. Part of AppModules.getAppModule().
 */
internal val sessionModule = module {
    single<SessionInterface>(definition = SessionDefinition)
    // The core's derived-trait parser, which DerivedTraitManager (screenModule) is built on.
    single(definition = DerivedTraitParserDefinition)
    single(definition = DerivedTraitQueryGeneratorDefinition)
    single(definition = ObservationReferenceHandlerDefinition)
    single(definition = DerivedTraitFormulaParserDefinition)
}
