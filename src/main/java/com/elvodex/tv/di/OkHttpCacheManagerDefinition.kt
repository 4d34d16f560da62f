/*
 * Builds the OkHttpCacheManager from the Android context held by Koin; androidContext() throws
 * unless the Koin application was started with a context.
 */
package com.elvodex.tv.di

import com.elvodex.tv.data.cache.OkHttpCacheManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object OkHttpCacheManagerDefinition : Function2<Scope, ParametersHolder, OkHttpCacheManager> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ) = OkHttpCacheManager(scope.androidContext())
}
