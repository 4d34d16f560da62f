/*
 * Applies each emitted live category list to the home state. It works out which category stays
 * selected, writes the list and the selection in a single state update, and only then asks the
 * view model to load channels for a newly chosen category. Because the write comes first,
 * onCategorySelected already sees the new list and selection.
 */
package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.LiveCategoryEntity
import kotlinx.coroutines.flow.FlowCollector

class LiveCategoriesCollector(private val viewModel: HomeViewModel) : FlowCollector<List<LiveCategoryEntity>> {
      override suspend fun emit(cats: List<LiveCategoryEntity>) {
          val currentState = viewModel._uiState.value
          val currentSelected = currentState.selectedCategory

          // The current selection is kept if it still exists. Otherwise the first category is
          // used, or null when the list is empty.
          val resolvedSelected: LiveCategoryEntity? = when {
              cats.isEmpty() -> null
              currentSelected == null -> cats.first()
              // For example, a selected id 7 missing from ids 1, 2, 3 picks the category with id
              // 1. When the selection is kept, the old object stays, not the re-emitted one with
              // the same id.
              cats.none { it.categoryId == currentSelected.categoryId } -> cats.first()
              else -> currentSelected
          }

          // An empty list clears channels and focus, because no category can be selected.
          viewModel._uiState.value = currentState.copy(
              categories = cats,
              selectedCategory = resolvedSelected,
              channels = if (cats.isEmpty()) emptyList() else currentState.channels,
              focusedChannel = if (cats.isEmpty()) null else currentState.focusedChannel,
              focusedProgram = if (cats.isEmpty()) null else currentState.focusedProgram,
          )
          // onCategorySelected is called only when the selection actually changed. Re-emissions
          // that keep the same category therefore don't reload its channels.
          if (resolvedSelected != null &&
              (currentSelected == null || resolvedSelected.categoryId != currentSelected.categoryId)
          ) {
              viewModel.onCategorySelected(resolvedSelected)
          }
      }
  }
