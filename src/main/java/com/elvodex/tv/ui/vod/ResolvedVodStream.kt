/*
 * Holds what VodPlayerViewModel resolves for one movie before playback begins.
 */
package com.elvodex.tv.ui.vod

import com.elvodex.tv.data.datastore.PlaybackPreferences

internal class ResolvedVodStream(
    val url: String,
    val prefs: PlaybackPreferences,
    val title: String?,
    val durationMinutes: Int?
)
