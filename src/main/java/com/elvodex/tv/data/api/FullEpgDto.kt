/*
 * Groups guide programmes under one channel_id, with an empty programme list by default.
 */
package com.elvodex.tv.data.api

data class FullEpgDto(
    val channel_id: String,
    val programs: List<EpgProgramDto> = emptyList()
)
