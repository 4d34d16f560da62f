/*
 * Wraps a segment-to-string key function and passes each call through to it unchanged.
 */
package com.elvodex.tv.ui.home

internal class ChannelGuideRowSegmentKey(
    private val segmentKey: (ProgramSegment) -> String
) : (ProgramSegment) -> String {
    override fun invoke(segment: ProgramSegment): String = segmentKey(segment)
}
