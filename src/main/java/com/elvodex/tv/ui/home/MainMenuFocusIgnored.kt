package com.elvodex.tv.ui.home

import androidx.compose.ui.focus.FocusState

/**
 * Focus-change handler for main menu sidebar rows that ignores the new focus state.
 */
object MainMenuFocusIgnored : (FocusState) -> Unit {
    /**
     * Every focus state is dropped; focus changes never alter the row.
     */
    override fun invoke(focusState: FocusState): Unit = Unit
}
