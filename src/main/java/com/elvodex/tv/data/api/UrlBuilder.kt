package com.elvodex.tv.data.api

/**
 * Utility to construct stream URLs from stream IDs
 */
object UrlBuilder {

    private const val BASE_URL = "https://media.streamhost.example"

    /**
     * Build URL for live stream
     */
    fun getLiveStreamUrl(
        username: String,
        password: String,
        streamId: String
    ): String {
        // Path segments run username, password, then stream ID, each inserted exactly as given.
        return "$BASE_URL/live/$username/$password/$streamId"
    }

    /**
     * Build URL for VOD stream (movie)
     */
    fun getVodStreamUrl(
        username: String,
        password: String,
        vodId: String,
        extension: String = "mp4"
    ): String {
        return "${BASE_URL}/api/v1/vod/movies/${vodId}/play?hls=1"
    }

    /**
     * Build URL for series episode
     */
    fun getSeriesStreamUrl(
        username: String,
        password: String,
        seriesId: String,
        episodeId: String,
        episodeStreamId: String? = null,
        extension: String = "mp4"
    ): String {
        // A non-null episodeStreamId takes precedence, so episodeId is used only when
        // episodeStreamId is null.
        val targetEpisodeId = episodeStreamId ?: episodeId
        return  "${BASE_URL}/api/v1/vod/episodes/${targetEpisodeId}/play?hls=1"
    }

    fun getVodCleanupUrl() = "${BASE_URL}/api/v1/vod/cleanup-hls/"
}
