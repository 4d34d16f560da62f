/*
 * Holds one live channel entry as Gson reads it from JSON; the nullable fields take entries whose
 * keys are missing or null.
 */
package com.elvodex.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson can still leave non-null fields such as name null when a key is absent, because this class
 * has no no-argument constructor.
 */
data class XtreamLiveStream(
    @SerializedName("num")
    val num: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("stream_type")
    val streamType: String,
    @SerializedName("stream_id")
    val streamId: String,
    @SerializedName("stream_icon")
    val streamIcon: String?,
    @SerializedName("epg_channel_id")
    val epgChannelId: String?,
    @SerializedName("added")
    val added: String,
    @SerializedName("category_id")
    val categoryId: String,
    @SerializedName("custom_sid")
    val customSid: String?,
    @SerializedName("tv_archive")
    val tvArchive: Int,
    @SerializedName("direct_source")
    val directSource: String?,
    @SerializedName("tv_archive_duration")
    val tvArchiveDuration: Int?,
)
