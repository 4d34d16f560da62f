/*
 * Starts an update check through the given view model whenever it is invoked as a no-argument
 * callback.
 */
package com.elvodex.tv.ui.settings

import com.elvodex.tv.ui.update.UpdateViewModel

/**
 * Action for checking for updates.
 */
class SettingsScreenCheckUpdateAction(
    private val updateViewModel: UpdateViewModel
) : () -> Unit {
    override operator fun invoke() {
        updateViewModel.checkForUpdate()
    }
}
