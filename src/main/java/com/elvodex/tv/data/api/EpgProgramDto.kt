/*
 * Carries one guide programme's id, title, start and stop values, and nullable description.
 */
package com.elvodex.tv.data.api

data class EpgProgramDto(
    val id: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val description: String?
)
