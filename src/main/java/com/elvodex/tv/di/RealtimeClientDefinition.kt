/*
 * Builds a RealtimeClient from the OkHttpClient and the RealtimeApi service, both resolved from
 * the Koin scope in constructor order.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.api.RealtimeApi
import com.elvodex.tv.data.realtime.RealtimeClient
import okhttp3.OkHttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RealtimeClientDefinition : Function2<Scope, ParametersHolder, RealtimeClient> {
    /**
     * Each call constructs a new RealtimeClient; whether it is reused depends on how Koin
     * registers this definition.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): RealtimeClient =
        RealtimeClient(
            scope.get<OkHttpClient>(),
            scope.get<RealtimeApi>(),
        )
}
