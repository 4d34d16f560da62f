/*
 * Creates a SyncManager around the WorkManager resolved from the Koin scope, which
 * WorkManagerDefinition can provide.
 */
package com.elvodex.tv.di

import androidx.work.WorkManager
import com.elvodex.tv.data.sync.SyncManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncManagerDefinition : Function2<Scope, ParametersHolder, SyncManager> {
    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder,
    ): SyncManager = SyncManager(scope.get<WorkManager>())
}
