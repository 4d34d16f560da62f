/*
 * Provides WorkManager by calling WorkManager.getInstance with the Android context registered in
 * Koin, so it returns the process-wide instance rather than a new one.
 */
package com.elvodex.tv.di

import androidx.work.WorkManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WorkManagerDefinition : Function2<Scope, ParametersHolder, WorkManager> {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): WorkManager = WorkManager.getInstance(scope.androidContext())
}
