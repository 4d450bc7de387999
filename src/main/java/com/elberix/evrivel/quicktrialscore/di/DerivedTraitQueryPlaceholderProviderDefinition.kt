package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitQueryPlaceholderProvider
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [DerivedTraitQueryPlaceholderProvider].
 */
internal val DerivedTraitQueryPlaceholderProviderDefinition: Definition<DerivedTraitQueryPlaceholderProvider> = { DerivedTraitQueryPlaceholderProvider() }
