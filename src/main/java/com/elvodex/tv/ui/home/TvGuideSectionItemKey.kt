package com.elvodex.tv.ui.home

// ---- Maps a channel row index to its LazyColumn key ----
internal class TvGuideSectionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items. Duplicate keys make LazyColumn throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
