/*
 * Declares a Retrofit suspend call that fetches IPTV playlists, passing username and password as
 * query parameters.
 */
package com.elvodex.tv.data.api

import retrofit2.http.GET
import retrofit2.http.Query

interface IptvApi {
  @GET("/api/v1/playlists/iptv/playlists/")
  suspend fun getPlaylists(
    @Query("username") username: String,
    @Query("password") password: String
  ): IptvPlaylistsResponse
}
