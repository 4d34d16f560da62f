package com.elvodex.tv.ui.settings

/**
 * Being private, this TAG cannot clash with TAG constants declared in other files.
 */
private const val TAG = "SettingsViewModel"
