/*
 * Koin definition that takes no parameters and returns whatever getDatabaseInformationProvider
 * from the composer package gives back.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.composer.getDatabaseInformationProvider
import com.elberix.evrivel.quicktrialscore.utils.DatabaseInformationProvider
import org.koin.core.definition.Definition

internal val DatabaseInformationProviderDefinition: Definition<DatabaseInformationProvider> =
    {
        getDatabaseInformationProvider()
    }
