/*
 * Constructs an AutoLoginUseCase by resolving its auth, playlist, sync, cache and EPG dependencies
 * from the Koin scope and passing them positionally, so the order of the get calls must match the
 * constructor's parameters.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.sync.SyncManager
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AutoLoginUseCaseDefinition : Function2<Scope, ParametersHolder, AutoLoginUseCase> {
    /**
     * The parameters holder is unused, and Koin throws if any of the five types has no definition.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): AutoLoginUseCase =
        AutoLoginUseCase(
            scope.get<AuthRepository>(),
            scope.get<PlaylistRepository>(),
            scope.get<SyncManager>(),
            scope.get<CacheManager>(),
            scope.get<EpgRepository>(),
        )
}
