/*
 * Produces a new Compose state that starts at false on each invocation.
 */
package com.elvodex.tv.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AutoNavConsumedStateFactory : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
