/*
 * Constructs a LoginViewModel from both login use cases plus the auth, playlist and EPG
 * repositories.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import com.elvodex.tv.domain.usecase.LoginUseCase
import com.elvodex.tv.ui.login.LoginViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LoginViewModelDefinition : Function2<Scope, ParametersHolder, LoginViewModel> {
    /**
     * The two use cases are resolved from this scope as well, so LoginUseCase and AutoLoginUseCase
     * need definitions of their own, which in turn pull in their repositories and managers;
     * arguments are passed positionally.
     */
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): LoginViewModel =
        LoginViewModel(
            scope.get<LoginUseCase>(),
            scope.get<AutoLoginUseCase>(),
            scope.get<AuthRepository>(),
            scope.get<PlaylistRepository>(),
            scope.get<EpgRepository>(),
        )
}
