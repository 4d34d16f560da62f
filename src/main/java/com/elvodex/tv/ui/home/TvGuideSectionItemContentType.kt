package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.LiveStreamEntity

/** Maps a channel row index to its LazyColumn content type. */
internal class TvGuideSectionItemContentType(
    private val contentType: (LiveStreamEntity) -> Any?,
    private val items: List<LiveStreamEntity>
) : (Int) -> Any? {
    /**
     * Rows with equal content types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
