/*
 * Creates an ImageRepository from the Context and the Coil ImageLoader registered in the Koin
 * scope; both need definitions or resolution throws.
 */
package com.elvodex.tv.di

import android.content.Context
import coil.ImageLoader
import com.elvodex.tv.data.repository.ImageRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ImageRepositoryDefinition : Function2<Scope, ParametersHolder, ImageRepository> {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): ImageRepository = ImageRepository(scope.get<Context>(), scope.get<ImageLoader>())
}
