package com.belvania.fieldtrials.mvvm.di

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.SerializationFeature
import com.belvania.fieldtrials.mvvm.firebase.ValueProviderInterface
import com.belvania.fieldtrials.mvvm.network.CloudStorageApiService
import com.belvania.fieldtrials.mvvm.network.interceptors.ConnectivityInterceptor
import com.belvania.fieldtrials.utils.DateUtils
import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.core.scope.Scope
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

private const val TENANT_CODE_QUALIFIER = "tenant"

/**
 * Lazy module: each single below is built on its first lookup and then reused.
 */
val appModule = module(createdAtStart = false) {
    single(definition = ApplicationContextProviderDefinition)

    single(definition = PersistentFiltersStoreDefinition)

    single(definition = TenantManagerDefinition)

    single(definition = UserDaoDefinition)

    single(definition = SettingsDefinition)

    single(definition = SessionDefinition)

    single(definition = DerivedTraitManagerDefinition)

    single(definition = DerivedTraitViewModelDefinition)

    single(definition = CountryViewModelDefinition)
}

val repositoryModule = module(createdAtStart = false) {
}

val useCaseModule = module(createdAtStart = false) {
}

val viewModelModule = module(createdAtStart = false) {
}

fun getJacksonConverterFactory(): JacksonConverterFactory {
    val mapper = ObjectMapper()
    // Maps camelCase properties to snake_case JSON keys, e.g. createdAt becomes created_at.
    mapper.propertyNamingStrategy = PropertyNamingStrategy.SNAKE_CASE
    // Dates are written as text in the format below, not as epoch milliseconds.
    mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
    mapper.dateFormat = DateUtils.SERVER_TIMESTAMP_DATE_FORMAT

    return JacksonConverterFactory.create(mapper)
}

fun getOkHttpClient(scope: Scope): OkHttpClient {
    val firebaseValueProvider = scope.get<ValueProviderInterface>()
    // The whole call is bounded by this remote value. Connect, read and write use 0, which OkHttp
    // treats as no limit, so a 0 here leaves calls unbounded.
    val timeoutS = firebaseValueProvider.getLong("v2_timeout_seconds")

    return OkHttpClient.Builder()
        .callTimeout(timeoutS, TimeUnit.SECONDS)
        .connectTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .addInterceptor(scope.get<ConnectivityInterceptor>())
        .build()
}

fun getGCAPI(scope: Scope): CloudStorageApiService {
    val retrofit: Retrofit = Retrofit.Builder()
        .client(scope.get<OkHttpClient>())
        .addCallAdapterFactory(scope.get<RxJava3CallAdapterFactory>())
        .baseUrl("https://google.com")
        .build()

    return retrofit.create(CloudStorageApiService::class.java)
}
