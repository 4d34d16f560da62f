/*
 * Holds one change event; its type, cursor and payload map are all optional.
 */
package com.elvodex.tv.data.api

data class RealtimeChangeEvent(
  val type: String? = null,
  val cursor: Double? = null,
  val payload: Map<String, Any>? = null
)
