/*
 * Two content kinds, MOVIE and SERIES; a VodItem defaults to MOVIE.
 */
package com.elvodex.tv.ui.home

enum class VodType {
    MOVIE,
    SERIES
}
