/*
 * Adapts a per-segment content-type function to index lookups into the given segment list.
 */
package com.elvodex.tv.ui.home

internal class ChannelGuideRowContentType(
    private val contentType: (ProgramSegment) -> Any?,
    private val items: List<ProgramSegment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
