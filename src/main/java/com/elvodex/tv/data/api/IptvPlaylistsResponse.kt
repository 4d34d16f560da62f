/*
 * Wraps the playlist list, which defaults to empty rather than null.
 */
package com.elvodex.tv.data.api

data class IptvPlaylistsResponse(
  val playlists: List<IptvPlaylistDto> = emptyList()
)
