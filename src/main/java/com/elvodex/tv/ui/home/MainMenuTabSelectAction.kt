package com.elvodex.tv.ui.home

/**
 * Click action for a main menu sidebar row: reports the row's tab as selected.
 */
class MainMenuTabSelectAction(
    private val onTabSelected: (HomeTab) -> Unit,
    private val tab: HomeTab
) : () -> Unit {
    /**
     * Tab is fixed at construction; every click reports that same tab.
     */
    override fun invoke(): Unit = onTabSelected(tab)
}
