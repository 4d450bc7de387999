package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DefaultDerivedTraitQueryGenerator
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitQueryGenerator
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [DerivedTraitQueryGenerator].
 */
internal val DerivedTraitQueryGeneratorDefinition: Definition<DerivedTraitQueryGenerator> = {
    DefaultDerivedTraitQueryGenerator(
        observationReferenceHandler = get(),
        formulaParser = get()
    )
}
