/*
 * Supplies a RealtimeApi implementation that Retrofit generates from the scope's shared Retrofit
 * instance, using the same base URL and HTTP client as the other interfaces.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.api.RealtimeApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit

internal object RealtimeApiDefinition : Function2<Scope, ParametersHolder, RealtimeApi> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): RealtimeApi = scope.get<Retrofit>().create(RealtimeApi::class.java)
}
