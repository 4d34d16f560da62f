/*
 * Adapts a per-segment key function to index lookups into the given segment list.
 */
package com.elvodex.tv.ui.home

internal class ChannelGuideRowItemKey(
    private val key: (ProgramSegment) -> Any,
    private val items: List<ProgramSegment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
