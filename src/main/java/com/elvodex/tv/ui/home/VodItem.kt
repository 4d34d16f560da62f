/*
 * Holds one catalogue entry: only id and title are required; other fields default to null, and
 * type defaults to MOVIE.
 */
package com.elvodex.tv.ui.home

data class VodItem(
    val id: String,
    val title: String,
    val year: String? = null,
    val category: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val durationMinutes: Int? = null,
    val description: String? = null,
    val type: VodType = VodType.MOVIE
)
