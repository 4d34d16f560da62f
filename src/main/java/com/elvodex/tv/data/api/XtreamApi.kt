/*
 * Declares the provider's HTTP calls for Retrofit to implement. Every call sends username and
 * password as query parameters, and the action already in each path chooses what player_api.php
 * returns; Retrofit appends the annotated parameters after it. All calls are suspend functions
 * that return a Response wrapper, so an HTTP error status comes back as an unsuccessful response
 * rather than an exception, while a network failure still throws.
 */
package com.elvodex.tv.data.api

import com.elvodex.tv.data.model.XtreamLiveCategory
import com.elvodex.tv.data.model.XtreamLiveStream
import com.elvodex.tv.data.model.XtreamLoginResponse
import com.elvodex.tv.data.model.XtreamSeriesCategory
import com.elvodex.tv.data.model.XtreamSeriesInfoResponse
import com.elvodex.tv.data.model.XtreamSeriesStream
import com.elvodex.tv.data.model.XtreamVodCategory
import com.elvodex.tv.data.model.XtreamVodInfoResponse
import com.elvodex.tv.data.model.XtreamVodStream
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The IPTV provider's API: player_api.php with the account and an action, and the XMLTV guide.
 */
interface XtreamApi {
    /**
     * Without an action the provider answers with the account (user_info.auth is 1 when valid).
     */
    @GET("player_api.php")
    suspend fun login(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<XtreamLoginResponse>

    /**
     * The body type is a bare list, so the answer must be a JSON array at the top level; an object
     * there fails conversion.
     */
    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<XtreamLiveCategory>>

    /**
     * A null categoryId omits the filter, so every channel is returned.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null
    ): Response<List<XtreamLiveStream>>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<XtreamVodCategory>>

    /**
     * Takes no category parameter, unlike getLiveStreams, so the whole movie list comes back in
     * one answer.
     */
    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<XtreamVodStream>>

    /**
     * vodId goes out as vod_id next to the action; the answer still parses when info or movie_data
     * is absent, since both are nullable.
     */
    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: String
    ): Response<XtreamVodInfoResponse>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<XtreamSeriesCategory>>

    /**
     * Also unfiltered: the whole series list comes in one answer.
     */
    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<XtreamSeriesStream>>

    /**
     * The episodes come in the same answer as the series details, grouped in a map with string
     * keys and one list per key.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String
    ): Response<XtreamSeriesInfoResponse>

    /**
     * The whole guide as XMLTV; streamed, since it can be large.
     */
    @Streaming
    @GET("xmltv.php")
    suspend fun getEpg(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<ResponseBody>
}
