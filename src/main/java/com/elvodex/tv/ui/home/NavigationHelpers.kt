package com.elvodex.tv.ui.home

/**
 * Navigation helper methods
 */
internal object NavigationHelpers {
    /**
     * Check if currently in timeline area
     */
    fun isInTimeline(focusArea: FocusArea): Boolean {
        return focusArea == FocusArea.TIMELINE
    }
    
    /**
     * Check if can scroll left in timeline
     * 
     * @param firstVisibleIndex Index of first visible timeline item
     */
    fun canScrollLeft(firstVisibleIndex: Int): Boolean {
        // At 0 the first item is already visible.
        return firstVisibleIndex > 0
    }
    
    /**
     * Check if can scroll right in timeline
     * 
     * @param lastVisibleIndex Index of last visible timeline item
     * @param totalItems Total number of items in timeline
     */
    fun canScrollRight(lastVisibleIndex: Int, totalItems: Int): Boolean {
        // With totalItems 0, any index of -1 or more gives false.
        return lastVisibleIndex < totalItems - 1
    }
    
    /**
     * Check if need to extend timeline
     * 
     * @param lastVisibleIndex Index of last visible timeline item
     * @param totalItems Total number of items in timeline
     */
    fun shouldExtendTimeline(lastVisibleIndex: Int, totalItems: Int): Boolean {
        // This is the exact complement of canScrollRight. It is true once the last item is
        // visible.
        return lastVisibleIndex >= totalItems - 1
    }
    
    /**
     * Check if should jump to LIVE
     * 
     * @param pressDuration Duration of button press
     * @param threshold Threshold for long press
     * @param visibleTimeStart Start of visible time range
     * @param currentTime Current time
     */
    fun shouldJumpToLive(
        pressDuration: Long,
        threshold: Long,
        visibleTimeStart: Long,
        currentTime: Long
    ): Boolean {
        // Needs a long press and a window starting after currentTime. A window starting at or
        // before currentTime never jumps.
        return pressDuration >= threshold && 
               visibleTimeStart > currentTime
    }
    
    /**
     * Navigation result after handling a key event
     */
    data class NavigationResult(
        val handled: Boolean,
        val focusArea: FocusArea? = null,
        val scrollAction: ScrollAction? = null,
        val timeRangeUpdate: TimeRangeUpdate? = null
    )
    
    /**
     * Scroll action for timeline
     */
    data class ScrollAction(
        val index: Int
    )
    
    /**
     * Time range update
     */
    data class TimeRangeUpdate(
        val startTime: Long,
        val endTime: Long
    )
}
