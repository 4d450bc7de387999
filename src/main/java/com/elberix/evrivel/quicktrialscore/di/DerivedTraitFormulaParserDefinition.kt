package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.derivedTraits.DefaultDerivedTraitFormulaParser
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitFormulaParser
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [DerivedTraitFormulaParser].
 */
internal val DerivedTraitFormulaParserDefinition: Definition<DerivedTraitFormulaParser> = {
    DefaultDerivedTraitFormulaParser(
        tableInformationProvider = get(),
        databaseInformationProvider = get(),
        placeholderProvider = get()
    )
}
