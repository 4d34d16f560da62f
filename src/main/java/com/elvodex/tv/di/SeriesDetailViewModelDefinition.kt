/*
 * Creates a SeriesDetailViewModel whose only dependency is the PlaylistRepository resolved from
 * the Koin scope; the parameters passed at injection time are ignored.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.ui.series.SeriesDetailViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SeriesDetailViewModelDefinition : Function2<Scope, ParametersHolder, SeriesDetailViewModel> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ) = SeriesDetailViewModel(scope.get<PlaylistRepository>())
}
