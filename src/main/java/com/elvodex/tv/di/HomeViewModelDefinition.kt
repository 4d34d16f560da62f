/*
 * Constructs a HomeViewModel from the playlist, EPG, image and auth repositories plus the player
 * preferences and last played channel DataStores, all resolved from the Koin scope.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.ImageRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.home.HomeViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HomeViewModelDefinition : Function2<Scope, ParametersHolder, HomeViewModel> {
    /**
     * Arguments are positional, so any change to the get calls must follow the constructor's
     * parameter order; the parameters holder is ignored, and a missing definition for any of the
     * six types makes resolution throw.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): HomeViewModel =
        HomeViewModel(
            scope.get<PlaylistRepository>(),
            scope.get<EpgRepository>(),
            scope.get<ImageRepository>(),
            scope.get<AuthRepository>(),
            scope.get<PlayerPreferencesDataStore>(),
            scope.get<LastPlayedChannelDataStore>(),
        )
}
