/*
 * Lists the four kinds of settings entry a SettingsItem can carry.
 */
package com.elvodex.tv.ui.settings

enum class SettingsItemType {
    OVERLAY_DURATION,
    PLAYBACK_MODE,
    CHECK_UPDATES,
    LOGOUT
}
