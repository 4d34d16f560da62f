/*
 * Builds a SettingsViewModel from two repositories and two datastores resolved from the Koin
 * scope, passed by position in the constructor's order.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.settings.SettingsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SettingsViewModelDefinition : Function2<Scope, ParametersHolder, SettingsViewModel> {
    /**
     * The last-played-channel store and the player preferences store are separate types, so each
     * get call resolves its own registration; injection parameters are ignored.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ) = SettingsViewModel(
        scope.get<AuthRepository>(),
        scope.get<PlaylistRepository>(),
        scope.get<LastPlayedChannelDataStore>(),
        scope.get<PlayerPreferencesDataStore>(),
    )
}
