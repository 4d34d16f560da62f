/*
 * Pairs a display title with a SettingsItemType; data class equality compares both fields.
 */
package com.elvodex.tv.ui.settings

data class SettingsItem(
    val title: String,
    val type: SettingsItemType
)
