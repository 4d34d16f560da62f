/*
 * A no-argument callback that does nothing when invoked.
 */
package com.elvodex.tv.ui.login

internal object LoginScreenNoOp : () -> Unit {
    override fun invoke() {}
}
