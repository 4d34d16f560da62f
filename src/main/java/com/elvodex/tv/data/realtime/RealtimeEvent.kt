/*
 * The four event types the realtime client emits; because the class is sealed, a when over them
 * can cover every case.
 */
package com.elvodex.tv.data.realtime

/**
 * What the realtime client reports: the state of its link to the change feed, and each change.
 */
sealed class RealtimeEvent {
    /** The change feed answered. */
    object Connected : RealtimeEvent()

    /** The link to the change feed was lost or stopped. */
    object Disconnected : RealtimeEvent()

    /**
     * Carries the failed poll's exception message, which may be null.
     */
    data class Error(val message: String?) : RealtimeEvent()

    /** One change of the feed; rawPayload is its payload as a JSON object string. */
    data class Message(val type: String, val rawPayload: String) : RealtimeEvent()
}
