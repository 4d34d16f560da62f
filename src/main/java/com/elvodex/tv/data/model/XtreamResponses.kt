/*
 * Gson data classes for the provider's JSON answers: the category, movie and series lists, the
 * detailed movie and series answers with their episodes, and guide entries. Each property names
 * its JSON key through @SerializedName, so the Kotlin names can change while the keys must match
 * the provider exactly. Gson sets fields by reflection and does not apply Kotlin's null checks, so
 * a non-null type states what the mappers expect, not what parsing guarantees.
 */
package com.elvodex.tv.data.model

import com.google.gson.annotations.SerializedName

// Provider API (player_api.php) payloads; XtreamMappers.kt maps them to the Room entities.

data class XtreamLiveCategory(
    @SerializedName("category_id")
    val categoryId: String,
    @SerializedName("category_name")
    val categoryName: String,
    @SerializedName("parent_id")
    val parentId: Int
)

/**
 * Same fields and keys as XtreamLiveCategory and XtreamSeriesCategory; parent_id is read as an
 * Int, while category_id is text.
 */
data class XtreamVodCategory(
    @SerializedName("category_id")
    val categoryId: String,
    @SerializedName("category_name")
    val categoryName: String,
    @SerializedName("parent_id")
    val parentId: Int
)

/**
 * The series category mapper copies these three fields unchanged and adds no order.
 */
data class XtreamSeriesCategory(
    @SerializedName("category_id")
    val categoryId: String,
    @SerializedName("category_name")
    val categoryName: String,
    @SerializedName("parent_id")
    val parentId: Int
)

/**
 * stream_id is read as a String; Gson's string adapter also accepts a JSON number there and keeps
 * its text, so 123 becomes "123". rating is text, while rating_5based is a number.
 */
data class XtreamVodStream(
    @SerializedName("num")
    val num: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("stream_type")
    val streamType: String?,
    @SerializedName("stream_id")
    val streamId: String,
    @SerializedName("stream_icon")
    val streamIcon: String?,
    @SerializedName("rating")
    val rating: String?,
    @SerializedName("rating_5based")
    val rating5based: Double?,
    @SerializedName("added")
    val added: String?,
    @SerializedName("category_id")
    val categoryId: String,
    @SerializedName("container_extension")
    val containerExtension: String?,
    @SerializedName("custom_sid")
    val customSid: String?,
    @SerializedName("direct_source")
    val directSource: String?
)

/**
 * Both halves are nullable, so an answer that lacks one still parses; the movie detail mapper then
 * takes each field from whichever half, or from the list row, has it.
 */
data class XtreamVodInfoResponse(
    @SerializedName("info")
    val info: XtreamVodInfo?,
    @SerializedName("movie_data")
    val movieData: XtreamMovieData?
)

/**
 * The mapper keeps only the first item of backdrop_path. duration_secs is a whole number and
 * duration is its text form; both are stored.
 */
data class XtreamVodInfo(
    @SerializedName("plot")
    val plot: String?,
    @SerializedName("cast")
    val cast: String?,
    @SerializedName("director")
    val director: String?,
    @SerializedName("genre")
    val genre: String?,
    @SerializedName("releasedate")
    val releaseDate: String?,
    @SerializedName("rating")
    val rating: String?,
    @SerializedName("rating_5based")
    val rating5based: Double?,
    @SerializedName("duration_secs")
    val durationSeconds: Long?,
    @SerializedName("duration")
    val duration: String?,
    @SerializedName("cover_big")
    val coverBig: String?,
    @SerializedName("movie_image")
    val movieImage: String?,
    @SerializedName("backdrop_path")
    val backdropPath: List<String>?
)

/**
 * Overlaps the info block on genre, dates, ratings, backdrop and duration, where the mapper uses
 * it only if info has no value; for name, icon, category, extension and year it is preferred.
 */
data class XtreamMovieData(
    @SerializedName("name")
    val name: String?,
    @SerializedName("genre")
    val genre: String?,
    @SerializedName("releasedate")
    val releaseDate: String?,
    @SerializedName("rating")
    val rating: String?,
    @SerializedName("rating_5based")
    val rating5based: Double?,
    @SerializedName("stream_icon")
    val streamIcon: String?,
    @SerializedName("backdrop_path")
    val backdropPath: List<String>?,
    @SerializedName("category_id")
    val categoryId: String?,
    @SerializedName("container_extension")
    val containerExtension: String?,
    @SerializedName("direct_source")
    val directSource: String?,
    @SerializedName("duration")
    val duration: String?,
    @SerializedName("year")
    val year: String?
)

/**
 * Unlike the VOD classes, the release date is read under the key releaseDate, not releasedate.
 */
data class XtreamSeriesStream(
    @SerializedName("num")
    val num: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("stream_type")
    val streamType: String?,
    @SerializedName("series_id")
    val seriesId: String,
    @SerializedName("cover")
    val cover: String?,
    @SerializedName("plot")
    val plot: String?,
    @SerializedName("cast")
    val cast: String?,
    @SerializedName("director")
    val director: String?,
    @SerializedName("genre")
    val genre: String?,
    @SerializedName("releaseDate")
    val releaseDate: String?,
    @SerializedName("last_modified")
    val lastModified: String?,
    @SerializedName("rating")
    val rating: String?,
    @SerializedName("rating_5based")
    val rating5based: Double?,
    @SerializedName("youtube_trailer")
    val youtubeTrailer: String?,
    @SerializedName("episode_run_time")
    val episodeRunTime: String?,
    @SerializedName("category_id")
    val categoryId: String
)

/**
 * info is non-null, and episodes maps a string key to that key's list of episodes; the episode
 * mapper is given the series id separately because XtreamEpisode carries none.
 */
data class XtreamSeriesInfoResponse(
    @SerializedName("info")
    val info: XtreamSeriesInfoDetails,
    @SerializedName("episodes")
    val episodes: Map<String, List<XtreamEpisode>>
)

/**
 * name is the one non-null text field, and the series detail mapper copies it with no fallback;
 * most other fields fall back to the series list row.
 */
data class XtreamSeriesInfoDetails(
    @SerializedName("name")
    val name: String,
    @SerializedName("plot")
    val plot: String?,
    @SerializedName("cast")
    val cast: String?,
    @SerializedName("director")
    val director: String?,
    @SerializedName("genre")
    val genre: String?,
    @SerializedName("releaseDate")
    val releaseDate: String?,
    @SerializedName("last_modified")
    val lastModified: String?,
    @SerializedName("rating")
    val rating: String?,
    @SerializedName("rating_5based")
    val rating5based: Double?,
    @SerializedName("youtube_trailer")
    val youtubeTrailer: String?,
    @SerializedName("backdrop_path")
    val backdropPath: List<String>?,
    @SerializedName("cover")
    val cover: String?
)

/**
 * When stream_id is missing, the mapper stores id as the stream id; season and episode_num are
 * whole numbers.
 */
data class XtreamEpisode(
    @SerializedName("id")
    val id: String,
    @SerializedName("stream_id")
    val streamId: String?,
    @SerializedName("season")
    val season: Int,
    @SerializedName("episode_num")
    val episodeNum: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("container_extension")
    val containerExtension: String?,
    @SerializedName("direct_source")
    val directSource: String?,
    @SerializedName("info")
    val info: XtreamEpisodeInfo
)

/**
 * All fields are nullable, and the episode mapper copies them straight into the episode row with
 * no fallback.
 */
data class XtreamEpisodeInfo(
    @SerializedName("plot")
    val plot: String?,
    @SerializedName("air_date")
    val airDate: String?,
    @SerializedName("duration")
    val duration: String?,
    @SerializedName("rating")
    val rating: String?,
    @SerializedName("rating_5based")
    val rating5based: Double?
)

/**
 * Carries the times twice, start and end as text and start_timestamp and stop_timestamp as
 * numbers, and the mapper keeps both.
 */
data class XtreamEpgEntry(
    @SerializedName("id")
    val id: String,
    @SerializedName("epg_id")
    val epgId: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("lang")
    val lang: String,
    @SerializedName("start")
    val start: String,
    @SerializedName("end")
    val end: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("channel_id")
    val channelId: String,
    @SerializedName("start_timestamp")
    val startTimestamp: Long,
    @SerializedName("stop_timestamp")
    val stopTimestamp: Long
)
