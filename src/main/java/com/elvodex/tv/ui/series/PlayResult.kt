/*
 * Carries a resolved stream URL, the playback preferences and the next episode, plus the current
 * episode's title and duration.
 */
package com.elvodex.tv.ui.series

import com.elvodex.tv.data.datastore.PlaybackPreferences
import com.elvodex.tv.data.model.SeriesEpisodeEntity

internal class PlayResult(
    val url: String,
    val prefs: PlaybackPreferences,
    episode: SeriesEpisodeEntity,
    val next: SeriesEpisodeEntity?
) {
    val title = episode.title
    val duration = episode.duration
}
