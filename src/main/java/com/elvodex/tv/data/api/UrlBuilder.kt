package com.elvodex.tv.data.api

/**
 * Utility to construct stream URLs from stream IDs
 */
object UrlBuilder {

    // Read on each use, so the JVM system property "media.base.url" can point elsewhere; a
    // trailing slash is dropped, since every path below starts with one.
    private val BASE_URL: String
        get() = (System.getProperty("media.base.url") ?: "https://media.streamhost.example").trimEnd('/')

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
