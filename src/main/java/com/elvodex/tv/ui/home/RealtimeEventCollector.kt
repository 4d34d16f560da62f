/*
 * Turns each realtime connection event into a status on the view model. A message is first passed
 * to handleRealtimeMessage. The resulting status is then written to realtimeStatus and mirrored
 * into the UI state for the menu indicator.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

class RealtimeEventCollector(private val viewModel: HomeViewModel) : FlowCollector<RealtimeEvent> {
        override suspend fun emit(value: RealtimeEvent) {
            // A Message implies the connection is up, so it also reports CONNECTED. Error and
            // Disconnected both map to DEGRADED.
            val newStatus = when (value) {
                is RealtimeEvent.Connected -> RealtimeStatus.CONNECTED
                is RealtimeEvent.Message -> {
                    // The message is handled before any status is written, so an exception thrown
                    // here leaves both statuses unchanged.
                    viewModel.handleRealtimeMessage(value)
                    RealtimeStatus.CONNECTED
                }
                is RealtimeEvent.Error -> RealtimeStatus.DEGRADED
                is RealtimeEvent.Disconnected -> RealtimeStatus.DEGRADED
            }
            viewModel.realtimeStatus.value = newStatus
            val oldState = viewModel._uiState.value
            val newState = oldState.copy(realtimeStatus = newStatus)
            // uiState is written only when realtimeStatus actually differs. realtimeStatus itself
            // is set on every event.
            if (oldState != newState) {
                viewModel._uiState.value = newState
            }
        }
    }
