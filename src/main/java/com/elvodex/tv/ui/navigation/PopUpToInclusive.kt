/*
 * Sets inclusive on a popUpTo builder, so the target destination is popped too.
 */
package com.elvodex.tv.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpToBuilder: PopUpToBuilder) {
        popUpToBuilder.inclusive = true
    }
}
