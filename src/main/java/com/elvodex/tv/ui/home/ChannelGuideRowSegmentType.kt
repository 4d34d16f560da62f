/*
 * Classifies a segment as "program" when it carries a program, and as "gap" otherwise.
 */
package com.elvodex.tv.ui.home

internal object ChannelGuideRowSegmentType : (ProgramSegment) -> String {
    override fun invoke(segment: ProgramSegment): String = if (segment.program != null) {
        "program"
    } else {
        "gap"
    }
}
