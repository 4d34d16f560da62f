/*
 * Maps any integer to the constant 40 and ignores its argument.
 */
package com.elvodex.tv.ui.login

internal object LoginScreenFixedSize : (Int) -> Int {
    override fun invoke(value: Int): Int = 40
}
