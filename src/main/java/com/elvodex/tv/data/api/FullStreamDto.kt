/*
 * Holds one stream entry; its icon and EPG channel id may be null.
 */
package com.elvodex.tv.data.api

data class FullStreamDto(
  val id: String,
  val num: Int,
  val name: String,
  val stream_type: String,
  val stream_icon: String?,
  val epg_channel_id: String?,
  val category_id: String
)
