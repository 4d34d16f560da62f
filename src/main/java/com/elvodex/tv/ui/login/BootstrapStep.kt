package com.elvodex.tv.ui.login

/**
 * Step of the bootstrap flow shown while logging in.
 */
enum class BootstrapStep {
    /**
     * Authenticating comes first, and LoginUiState.bootstrapStep starts at it.
     */
    Authenticating,
    FetchingLiveGroups,
    FetchingLiveChannels,
    WarmingCaches,
    Ready,
    Error,
}
