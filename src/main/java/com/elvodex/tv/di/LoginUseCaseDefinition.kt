/*
 * Constructs a LoginUseCase from the auth, playlist, sync and cache collaborators resolved from
 * the Koin scope.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.sync.SyncManager
import com.elvodex.tv.domain.usecase.LoginUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LoginUseCaseDefinition : Function2<Scope, ParametersHolder, LoginUseCase> {
    /**
     * It takes the same first four dependencies, in the same order, as AutoLoginUseCaseDefinition
     * but no EPG repository; the parameters holder is unused.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): LoginUseCase =
        LoginUseCase(
            scope.get<AuthRepository>(),
            scope.get<PlaylistRepository>(),
            scope.get<SyncManager>(),
            scope.get<CacheManager>(),
        )
}
