/*
 * Provides one shared do-nothing focus callback for places where a focus listener is required but
 * no reaction is wanted.
 */
package com.elvodex.tv.ui.home

import androidx.compose.ui.focus.FocusState

/**
 * No-op focus callback: every focus change passed to it is ignored.
 */
internal object ChannelInfoFocusIgnored : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {}
}
