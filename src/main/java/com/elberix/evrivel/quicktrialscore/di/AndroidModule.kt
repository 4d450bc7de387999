package com.elberix.evrivel.quicktrialscore.di

import android.content.Context
import com.elberix.evrivel.quicktrialscore.datastore.DataStoreFactory
import org.koin.core.qualifier.named
import org.koin.dsl.module

val androidModule = module {
    // The Context is looked up by type among the definition parameters
    single(named("withParams")) { params ->
        val context: Context = params.get()
        // Created once as a single, so only the first caller's Context is used; later parameters
        // are ignored.
        DataStoreFactory(context)
    }
}
