/*
 * Hands Koin an IptvApi implementation that Retrofit generates from the Retrofit instance
 * registered in the scope, so it shares that instance's base URL and client.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.api.IptvApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit

internal object IptvApiDefinition : Function2<Scope, ParametersHolder, IptvApi> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): IptvApi = scope.get<Retrofit>().create(IptvApi::class.java)
}
