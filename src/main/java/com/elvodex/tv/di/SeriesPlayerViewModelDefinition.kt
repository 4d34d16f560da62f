/*
 * Builds a SeriesPlayerViewModel from the auth repository, the playlist repository and the player
 * preferences store, each looked up by type in the Koin scope.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.series.SeriesPlayerViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SeriesPlayerViewModelDefinition : Function2<Scope, ParametersHolder, SeriesPlayerViewModel> {
    /**
     * Arguments follow the constructor's parameter order, and the parameters holder goes unused.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ) = SeriesPlayerViewModel(
        scope.get<AuthRepository>(),
        scope.get<PlaylistRepository>(),
        scope.get<PlayerPreferencesDataStore>(),
    )
}
