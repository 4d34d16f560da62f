/*
 * A no-argument callback that does nothing when it is invoked.
 */
package com.elvodex.tv.ui.settings

class SettingsScreenEmptyAction : () -> Unit {
    override operator fun invoke() {
        // Empty action
    }
}
