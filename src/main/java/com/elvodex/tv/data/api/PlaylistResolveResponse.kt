/*
 * Holds the result of resolving credentials; all three fields are nullable, so each must be
 * checked.
 */
package com.elvodex.tv.data.api

data class PlaylistResolveResponse(
  val playlist_id: Int?,
  val playlist_name: String?,
  val xtream_username: String?
)
