package app.di

import analytics.tracking.ContextReporter
import app.barcode.FormStateStore
import app.barcode.FormView
import app.crashreport.ErrorReporter
import app.crashreport.SentryReporter
import com.belvania.fieldtrials.messaging.NotificationDataParserInterface
import com.belvania.fieldtrials.mvvm.base.SchedulerProviderInterface
import com.belvania.fieldtrials.mvvm.di.EditBitmapDecoderDefinition
import com.belvania.fieldtrials.mvvm.di.NotificationDataParserDefinition
import com.belvania.fieldtrials.mvvm.di.SchedulerProviderFactory
import com.belvania.fieldtrials.mvvm.di.ServerDefinition
import com.belvania.fieldtrials.overview.edit.data.BitmapDecoderInterface
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Services that FieldTrialsApplication and the screens look up. Each definition is the one kept in
 * com/belvania/fieldtrials/mvvm/di.
 */
object ServiceModules {
    private val serviceModule = module {
        // One reporter serves both the user binding and the captured-error reports.
        single { SentryReporter() } binds arrayOf(ErrorReporter::class, ContextReporter::class)
        single<SchedulerProviderInterface>(definition = SchedulerProviderFactory)
        single(definition = ServerDefinition)
        single<BitmapDecoderInterface>(definition = EditBitmapDecoderDefinition)
        // A new parser on every lookup.
        factory<NotificationDataParserInterface>(definition = NotificationDataParserDefinition)
        // The form screen's state, shared by the start (clearSelection) and the form screens.
        single<FormView> { FormStateStore() }
    }

    @JvmStatic
    fun getServiceModule(): Module = serviceModule
}
