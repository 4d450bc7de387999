package com.elberix.evrivel.quicktrialscore.di

import com.elberix.evrivel.quicktrialscore.database.DerivedTraitOperationStore
import com.elberix.quicktrialscore.Database
import org.koin.core.definition.Definition

/**
 * Provides dependencies for [DerivedTraitOperationStore].
 *
 * Required Parameters:
 *     database (`Database`): The database the store operates on.
 */
internal val DerivedTraitOperationStoreDefinition: Definition<DerivedTraitOperationStore> = { parameters ->
    DerivedTraitOperationStore(
        database = parameters.get<Database>()
    )
}
