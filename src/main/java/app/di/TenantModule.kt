package app.di

import com.belvania.fieldtrials.mvvm.di.RxJava3CallAdapterFactoryDefinition
import com.belvania.fieldtrials.mvvm.network.CloudStorageApiService
import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * What the tenant selection's ApiClient needs besides the server client: the upload service
 * (Retrofit over OkHttp with the RxJava3 call adapter), built as getGCAPI of mvvm/di/Modules.kt (kept out).
 */
internal val tenantModule = module {
    single(definition = RxJava3CallAdapterFactoryDefinition)
    single { OkHttpClient() }
    // Uploads are given their full URL, so the base URL is never called.
    single<CloudStorageApiService> {
        Retrofit.Builder()
            .client(get<OkHttpClient>())
            .addCallAdapterFactory(get<RxJava3CallAdapterFactory>())
            .baseUrl("https://google.com")
            .build()
            .create(CloudStorageApiService::class.java)
    }
}
