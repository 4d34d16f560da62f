/*
 * Constructs a SplashViewModel from the AutoLoginUseCase, the last played channel DataStore and
 * the playlist repository, each resolved from the Koin scope.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import com.elvodex.tv.ui.splash.SplashViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SplashViewModelDefinition : Function2<Scope, ParametersHolder, SplashViewModel> {
    /**
     * Resolving AutoLoginUseCase in turn needs the five dependencies its constructor takes; the
     * parameters holder is unused.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): SplashViewModel =
        SplashViewModel(
            scope.get<AutoLoginUseCase>(),
            scope.get<LastPlayedChannelDataStore>(),
            scope.get<PlaylistRepository>(),
        )
}
