/*
 * Enumerates three filter choices as a closed set: ALL, MOVIES and SERIES.
 */
package com.elvodex.tv.ui.home

enum class VodFilter {
    ALL,
    MOVIES,
    SERIES
}
