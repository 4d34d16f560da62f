/*
 * Home tabs, each with its label; HomeUiState defaults to LIVE_TV.
 */
package com.elvodex.tv.ui.home

enum class HomeTab(val displayName: String) {
    LIVE_TV("Live TV"),
    VOD("VOD"),
    SETTINGS("Settings")
}
