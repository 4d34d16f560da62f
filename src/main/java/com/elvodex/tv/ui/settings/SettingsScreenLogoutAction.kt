/*
 * Invoking it forwards a logout click to the settings view model.
 */
package com.elvodex.tv.ui.settings

/**
 * Action for logout click.
 */
class SettingsScreenLogoutAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override operator fun invoke() {
        viewModel.onLogoutClicked()
    }
}
