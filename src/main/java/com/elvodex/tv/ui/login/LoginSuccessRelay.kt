/*
 * Wraps a callback so that invoking this object just calls onLoginSuccess.
 */
package com.elvodex.tv.ui.login

internal class LoginSuccessRelay(private val onLoginSuccess: () -> Unit) : () -> Unit {
    override fun invoke() { onLoginSuccess() }
}
