/*
 * Koin definition that wraps a caller-supplied CountryStore in DefaultCountryViewModel, exposed
 * only as the CountryViewModel interface.
 */
package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.country.DefaultCountryViewModel
import com.elberix.evrivel.quicktrialscore.database.CountryStore
import org.koin.core.definition.Definition
import org.koin.core.error.DefinitionParameterException
import org.koin.ext.getFullName

/**
 * The store must arrive as a lookup parameter; without one, creation fails with
 * DefinitionParameterException and no store is resolved from the container.
 */
internal val CountryViewModelDefinition: Definition<CountryViewModel> = { params ->
    val countryStore = params.getOrNull<CountryStore>()
        ?: throw DefinitionParameterException(
            "No value found for type '${CountryStore::class.getFullName()}'"
        )
    DefaultCountryViewModel(countryStore)
}
