/*
 * Gives Koin a PlaylistResolveApi implementation that Retrofit creates from the scope's shared
 * Retrofit instance, so it uses that instance's base URL, client and converters.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.api.PlaylistResolveApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit

internal object PlaylistResolveApiDefinition : Function2<Scope, ParametersHolder, PlaylistResolveApi> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): PlaylistResolveApi = scope.get<Retrofit>().create(PlaylistResolveApi::class.java)
}
