/*
 * Builds a DerivedTraitViewModel from two sources: the DerivedTraitManager must be passed as a
 * lookup parameter, while the DerivedTraitQueryPlaceholderProvider is resolved from the container
 * through get.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitQueryPlaceholderProvider
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel
import org.koin.core.definition.Definition
import org.koin.core.error.DefinitionParameterException
import org.koin.ext.getFullName

/**
 * The manager is checked first, so a missing manager raises DefinitionParameterException before
 * the placeholder provider is ever looked up.
 */
internal val DerivedTraitViewModelDefinition: Definition<DerivedTraitViewModel> =
    { params ->
        val derivedTraitManager: DerivedTraitManager = params.getOrNull()
            ?: throw DefinitionParameterException("No value found for type '${DerivedTraitManager::class.getFullName()}'")
        DerivedTraitViewModel(
            derivedTraitManager,
            get<DerivedTraitQueryPlaceholderProvider>()
        )
    }
