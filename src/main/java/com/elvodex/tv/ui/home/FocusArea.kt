/*
 * Names three focusable areas; HomeUiState starts with TIMELINE focused.
 */
package com.elvodex.tv.ui.home

enum class FocusArea {
    TIMELINE,
    CHANNELS,
    PROGRAMS
}
