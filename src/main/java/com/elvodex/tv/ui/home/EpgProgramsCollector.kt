/*
 * Merges each batch of EPG programs into the view model's per-stream program map in its UI state,
 * and drops batches that arrive while no category is selected. Programs are grouped by channel id
 * and sorted with EpgStartTimeComparator. Each sorted list is then assigned to every stream id
 * mapped to that channel.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.EpgEntryEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class EpgProgramsCollector(
    private val viewModel: HomeViewModel,
    private val epgIdToStreamIds: Map<String, List<String>>,
    private val streamIds: List<String>
) : FlowCollector<List<EpgEntryEntity>> {
    override suspend fun emit(programs: List<EpgEntryEntity>) {
        val current = viewModel._uiState.value
        if (current.selectedCategory == null) {
            return
        }

        val groupedByChannel = programs.groupBy { it.channelId }
        // Starting from the existing map keeps the entries for streams outside this batch.
        val updatedEpgData = current.channelEpgData.toMutableMap()

        for ((epgId, streamIdsForChannel) in epgIdToStreamIds) {
            val channelPrograms = groupedByChannel[epgId].orEmpty().sortedWith(EpgStartTimeComparator())
            for (streamId in streamIdsForChannel) {
                updatedEpgData[streamId] = channelPrograms
            }
        }

        // Channels without any programs still get an entry so they are not requested again
        for (streamId in streamIds) {
            updatedEpgData.putIfAbsent(streamId, emptyList())
        }

        viewModel._uiState.update { it.copy(channelEpgData = updatedEpgData.toMap()) }
    }
}
