/*
 * Provides ReleaseApi through its own Retrofit instance instead of the shared one, reusing the
 * scope's OkHttpClient and parsing JSON with Gson.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.api.ReleaseApi
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ReleaseApiDefinition : Function2<Scope, ParametersHolder, ReleaseApi> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): ReleaseApi {
        // A JVM system property, when set, replaces the fallback host; Retrofit rejects a base URL
        // with a path that does not end in a slash.
        val baseUrl = System.getProperty("release.api.base.url") ?: "https://releases.example"
        return Retrofit
            .Builder()
            .baseUrl(baseUrl)
            .client(scope.get<OkHttpClient>())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ReleaseApi::class.java)
    }
}
