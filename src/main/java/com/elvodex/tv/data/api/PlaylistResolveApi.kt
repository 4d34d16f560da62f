/*
 * Declares a Retrofit suspend call that resolves credentials, sent as query parameters, into a
 * PlaylistResolveResponse.
 */
package com.elvodex.tv.data.api

import retrofit2.http.GET
import retrofit2.http.Query

interface PlaylistResolveApi {
  @GET("/api/v1/playlists/xtream/resolve/")
  suspend fun resolvePlaylist(
    @Query("username") username: String,
    @Query("password") password: String
  ): PlaylistResolveResponse
}
