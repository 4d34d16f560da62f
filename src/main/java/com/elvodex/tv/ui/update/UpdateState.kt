package com.elvodex.tv.ui.update

import com.elvodex.tv.data.api.ReleaseInfo

/**
 * The update flow as UpdateDialog shows it. Idle draws no dialog.
 */
sealed class UpdateState {
    object Idle : UpdateState()
    data class UpdateAvailable(val releaseInfo: ReleaseInfo) : UpdateState()
    /** progress runs from 0 to 1. */
    data class Downloading(val progress: Float) : UpdateState()
    object Verifying : UpdateState()
    data class ReadyToInstall(val releaseInfo: ReleaseInfo) : UpdateState()
    data class Error(val message: String) : UpdateState()
}
