/*
 * Three connection states, with ordinals CONNECTED 0, DEGRADED 1 and DISCONNECTED 2.
 */
package com.elvodex.tv.ui.home

enum class RealtimeStatus {
    CONNECTED,
    DEGRADED,
    DISCONNECTED
}
