/*
 * Builds a VodPlayerViewModel from the same three dependencies the series player takes: auth
 * repository, playlist repository and player preferences store, each resolved from the Koin scope.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.vod.VodPlayerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VodPlayerViewModelDefinition : Function2<Scope, ParametersHolder, VodPlayerViewModel> {
    /**
     * Arguments are passed in constructor order, and no injection parameters are read.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ) = VodPlayerViewModel(
        scope.get<AuthRepository>(),
        scope.get<PlaylistRepository>(),
        scope.get<PlayerPreferencesDataStore>(),
    )
}
