package com.elvodex.tv.ui.home

/** Maps a channel row index to its LazyColumn content type. */
internal class TvGuideSectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Rows with equal content types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
