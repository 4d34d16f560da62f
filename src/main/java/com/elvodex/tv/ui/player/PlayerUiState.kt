/*
 * Snapshot of what the player screen shows: overlay visibility, current and next EPG entries, an
 * error message and the stream.
 */
package com.elvodex.tv.ui.player

import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveStreamEntity

/**
 * The defaults give the starting state: overlay shown, with no programme, error or stream set.
 */
data class PlayerUiState(
	val showOverlay: Boolean = true,
	val currentProgram: EpgEntryEntity? = null,
	val nextProgram: EpgEntryEntity? = null,
	val error: String? = null,
	val currentStream: LiveStreamEntity? = null
)
