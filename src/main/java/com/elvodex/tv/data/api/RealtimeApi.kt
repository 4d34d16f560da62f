/*
 * Retrofit suspend calls for one playlist path: an incremental change feed and a full snapshot.
 */
package com.elvodex.tv.data.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RealtimeApi {
  /**
   * A null cursor is left out of the query; the cursor in the response can be passed on the next
   * call.
   */
  @GET("/api/v1/playlists/{playlistId}/changes/")
  suspend fun getChanges(
    @Path("playlistId") playlistId: String,
    @Query("cursor") cursor: Double? = null
  ): RealtimeChangesResponse

  @GET("/api/v1/playlists/{playlistId}/snapshot/")
  suspend fun getFullPlaylist(
    @Path("playlistId") playlistId: String,
    @Query("username") username: String,
    @Query("password") password: String
  ): FullPlaylistResponse
}
