package com.elvodex.tv.ui.splash

/**
 * Navigation event emitted by the splash screen.
 */
sealed class SplashNavigationEvent {
    object NavigateToLogin : SplashNavigationEvent()
    /**
     * A null resumeChannelId, which is the default, carries no channel to resume.
     */
    data class NavigateToHome(val resumeChannelId: String? = null) : SplashNavigationEvent()
    data class NavigateToPlayer(val channelId: String) : SplashNavigationEvent()
}
