/*
 * Holds the realtime message type strings; they must match incoming message types exactly,
 * character for character.
 */
package com.elvodex.tv.ui.home

/**
 * Realtime message types that only refresh the live streams of the shown category.
 */
internal object PlaylistUpdateEvents {
    const val FAVORITES_UPDATED = "favorites_updated"
    const val CATEGORY_UPDATED = "category_updated"
    const val CATEGORIES_UPDATED = "categories_updated"
}
