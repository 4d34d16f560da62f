/*
 * Builds a Retrofit instance over the scope's OkHttpClient, decoding response bodies with a
 * default Gson converter.
 */
package com.elvodex.tv.di

import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitDefinition : Function2<Scope, ParametersHolder, Retrofit> {
    /**
     * The base URL comes from the JVM system property api.base.url; when that property is unset,
     * getProperty returns null and the fixed default is used instead.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): Retrofit =
        Retrofit
            .Builder()
            .baseUrl(System.getProperty("api.base.url") ?: "https://api.example")
            .client(scope.get<OkHttpClient>())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
