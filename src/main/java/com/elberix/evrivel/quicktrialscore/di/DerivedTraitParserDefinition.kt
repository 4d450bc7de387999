package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DefaultDerivedTraitParser
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitParser
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [DerivedTraitParser].
 */
internal val DerivedTraitParserDefinition: Definition<DerivedTraitParser> = {
    DefaultDerivedTraitParser(derivedTraitQueryGenerator = get())
}
