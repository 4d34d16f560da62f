/*
 * Holds one playlist with an integer id; its name and username default to null.
 */
package com.elvodex.tv.data.api

data class IptvPlaylistDto(
  val id: Int,
  val name: String? = null,
  val xtream_username: String? = null
)
