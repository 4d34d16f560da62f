package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.LiveStreamEntity

// ---- Maps a channel row index to its LazyColumn key ----
internal class TvGuideSectionItemKey(
    private val key: (LiveStreamEntity) -> Any,
    private val items: List<LiveStreamEntity>
) : (Int) -> Any {
    /**
     * Index must be within items. Duplicate keys make LazyColumn throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
