/*
 * Holds a batch of change events with an optional cursor; events default to empty.
 */
package com.elvodex.tv.data.api

data class RealtimeChangesResponse(
  val cursor: Double? = null,
  val events: List<RealtimeChangeEvent> = emptyList()
)
