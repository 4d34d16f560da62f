/*
 * Builds a PlayerViewModel from seven dependencies pulled out of the Koin scope, passed by
 * position in the order its constructor declares.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.ImageRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import com.elvodex.tv.ui.player.PlayerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PlayerViewModelDefinition : Function2<Scope, ParametersHolder, PlayerViewModel> {
    /**
     * Each get resolves by type, so every listed type must be registered in the Koin graph or
     * creation fails here; the parameters holder is ignored, so callers cannot pass values to this
     * view model.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ) = PlayerViewModel(
        scope.get<AuthRepository>(),
        scope.get<EpgRepository>(),
        scope.get<ImageRepository>(),
        scope.get<PlaylistRepository>(),
        scope.get<PlayerPreferencesDataStore>(),
        scope.get<AutoLoginUseCase>(),
        scope.get<CacheManager>(),
    )
}
