package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DefaultObservationReferenceHandler
import com.elberix.evrivel.quicktrialscore.derivedTraits.ObservationReferenceHandler
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [ObservationReferenceHandler].
 */
internal val ObservationReferenceHandlerDefinition: Definition<ObservationReferenceHandler> = {
    DefaultObservationReferenceHandler(
        databaseInformationProvider = get(),
        tableInformationProvider = get()
    )
}
