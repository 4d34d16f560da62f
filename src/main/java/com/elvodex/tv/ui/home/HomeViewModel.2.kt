package com.elvodex.tv.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import com.elvodex.tv.data.model.LiveCategoryEntity
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.util.JsonParser
import com.elvodex.tv.util.getJsonObject
import com.elvodex.tv.util.getString
import com.elvodex.tv.util.getStringArray
import kotlinx.coroutines.flow.MutableStateFlow

class HomeViewModel(
    private val playlistRepository: PlaylistRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState())

    private fun handleGroupsReordered(data: String) {
        try {
            val jsonObj = JsonParser.parseJsonObject(data) ?: return
            val groupIds = jsonObj.getStringArray("group_ids")
            if (groupIds.isNullOrEmpty()) return

            val currentCategories = _uiState.value.categories
            if (currentCategories.isEmpty()) return

            val categoryMap = currentCategories.associateBy { it.categoryId }
            // Ids in the message with no matching category are dropped.
            val reorderedCategories = groupIds.mapNotNull { categoryMap[it] }
            // Categories not named in the message keep their relative order at the end
            val missingCategories = currentCategories.filter { cat -> cat.categoryId !in groupIds }
            val finalOrder = reorderedCategories + missingCategories

            // The same order as now means nothing to publish and no cache write.
            if (finalOrder == currentCategories) return

            val currentSelected = _uiState.value.selectedCategory
            // Keeps the selected category if it is still listed, otherwise selects the first; null
            // only when the list is empty.
            val newSelected = currentSelected?.let { selected ->
                finalOrder.find { it.categoryId == selected.categoryId } ?: finalOrder.firstOrNull()
            } ?: finalOrder.firstOrNull()

            val oldState = _uiState.value
            val newState = oldState.copy(
                categories = finalOrder,
                selectedCategory = newSelected
            )
            // Publishes only when the copied state differs from the current one, so collectors see
            // no redundant emission.
            if (oldState !== newState && oldState != newState) {
                _uiState.value = newState
            }
            playlistRepository.cacheManager.memoryCache.putLiveCategories(finalOrder)
        } catch (e: Exception) {
            Log.w("JsonParser", "JSON parsing operation failed", e)
        }
    }

    private fun handleGroupUpdated(data: String) {
        try {
            val jsonObj = JsonParser.parseJsonObject(data) ?: return
            val action = jsonObj.getString("action") ?: return
            val groupData = jsonObj.getJsonObject("group_data") ?: return
            val groupId = groupData.getString("id") ?: return
            val groupName = groupData.getString("name") ?: groupData.getString("group_name") ?: "Group $groupId"

            val currentCategories = _uiState.value.categories

            // An existing group keeps its order; a new one goes after the highest order
            val existingCategory = currentCategories.firstOrNull { it.categoryId == groupId }
            // Orders 0, 3, 5 give the new group 6; an empty list gives size 0.
            val groupOrder = existingCategory?.order ?: (currentCategories.maxOfOrNull { it.order }?.plus(1) ?: currentCategories.size)

            val groupCategory = LiveCategoryEntity(groupId, groupName, 0, groupOrder)

            // Any other action replaces the matching entry in place; an unknown id leaves the list
            // unchanged, and the check below returns.
            val updatedCategories = when (action) {
                "delete" -> currentCategories.filter { it.categoryId != groupId }
                "create" -> if (currentCategories.any { it.categoryId == groupId }) currentCategories else currentCategories + groupCategory
                else -> currentCategories.map { if (it.categoryId == groupId) groupCategory else it }
            }

            // Also returns for a "create" of an id that already exists.
            if (updatedCategories == currentCategories) return

            val selected = _uiState.value.selectedCategory
            val selCategory = if (action == "delete" && selected?.categoryId == groupId) {
                // Selected group was deleted — auto-select first remaining group
                updatedCategories.firstOrNull()
            } else {
                selected ?: updatedCategories.firstOrNull()
            }

            // Channels and focus are cleared only when the deleted group was the selected one.
            val clrChannels = action == "delete" && selected?.categoryId == groupId

            val oldState = _uiState.value
            val newState = oldState.copy(
                categories = updatedCategories,
                selectedCategory = selCategory,
                channels = if (clrChannels) emptyList() else oldState.channels,
                focusedChannel = if (clrChannels) null else oldState.focusedChannel,
                focusedProgram = if (clrChannels) null else oldState.focusedProgram
            )
            if (oldState !== newState && oldState != newState) {
                _uiState.value = newState
            }
            playlistRepository.cacheManager.memoryCache.putLiveCategories(updatedCategories)
            // The deleted group's cached streams are dropped so they are not served later.
            if (action == "delete") {
                playlistRepository.cacheManager.memoryCache.invalidateLiveStreamsForCategory(groupId)
            }
        } catch (e: Exception) {
            Log.w("JsonParser", "JSON parsing operation failed", e)
        }
    }

}
