/*
 * Creates an UpdateViewModel from the Application and the UpdateRepository in the Koin scope;
 * Application must be resolvable there, or creation fails.
 */
package com.elvodex.tv.di

import android.app.Application
import com.elvodex.tv.data.repository.UpdateRepository
import com.elvodex.tv.ui.update.UpdateViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UpdateViewModelDefinition : Function2<Scope, ParametersHolder, UpdateViewModel> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ) = UpdateViewModel(
        scope.get<Application>(),
        scope.get<UpdateRepository>(),
    )
}
