/*
 * Tests EPG cache entries for staleness. It uses one currentTime fixed at construction and reads
 * the view model's maxCacheAgeMs on every call.
 */
package com.elvodex.tv.ui.home

/**
 * Matches entries idle longer than maxCacheAgeMs. An entry exactly maxCacheAgeMs old does not
 * match.
 */
internal class ExpiredEpgCacheEntryFilter(private val currentTime: Long, private val viewModel: HomeViewModel) : (Map.Entry<String, EpgCacheEntry>) -> Boolean {
            override fun invoke(entry: Map.Entry<String, EpgCacheEntry>): Boolean {
                return (currentTime - entry.value.lastAccessTime) > viewModel.maxCacheAgeMs
            }
        }
