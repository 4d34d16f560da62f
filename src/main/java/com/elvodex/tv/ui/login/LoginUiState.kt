/*
 * Immutable snapshot of the login screen: entered credentials, loading and error flags, progress
 * counts, bootstrap checklist flags and current selections.
 */
package com.elvodex.tv.ui.login

/**
 * Every field has a default, so LoginUiState() gives the idle starting state. The totals default
 * to null, while the loaded counts start at zero. The bootstrap step starts at Authenticating.
 */
data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val deviceName: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val loadingPhase: LoadingPhase = LoadingPhase.Idle,
    val channelsLoaded: Int = 0,
    val channelsTotal: Int? = null,
    val groupsLoaded: Int = 0,
    val groupsTotal: Int? = null,
    val showNextButton: Boolean = false,
    val bootstrapIsFirstLogin: Boolean = false,
    val bootstrapStep: BootstrapStep = BootstrapStep.Authenticating,
    val bootstrapAccountVerified: Boolean = false,
    val bootstrapDatabaseReady: Boolean = false,
    val bootstrapRealtimeStarted: Boolean = false,
    val bootstrapError: String? = null,
    val shouldAutoNavigateHome: Boolean = false,
    val isSyncing: Boolean = false,
    val selectedGroupId: String? = null,
    val selectedChannelId: String? = null,
    val isBootstrapped: Boolean = false,
)
