/*
 * Constructs an UpdateRepository from the ReleaseApi service, the Android context and the
 * OkHttpClient.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.api.ReleaseApi
import com.elvodex.tv.data.repository.UpdateRepository
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UpdateRepositoryDefinition : Function2<Scope, ParametersHolder, UpdateRepository> {
    /**
     * androidContext() looks up the Context registered when Koin was started and throws
     * MissingAndroidContextException if none was supplied.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): UpdateRepository =
        UpdateRepository(
            scope.get<ReleaseApi>(),
            scope.androidContext(),
            scope.get<OkHttpClient>(),
        )
}
