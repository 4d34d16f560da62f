package com.elvodex.tv.ui.home

enum class NavigationMode {
    GUIDE,      // Navigating the channel guide
    GROUPS,     // Navigating categories sidebar
    MAIN_MENU   // Main toolbar navigation
}
