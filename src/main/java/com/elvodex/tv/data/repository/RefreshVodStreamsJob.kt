/*
 * Exposes the repository's VOD streams refresh as a suspending call, returning its result
 * unchanged.
 */
package com.elvodex.tv.data.repository

internal suspend fun refreshVodStreamsJob(repository: PlaylistRepository) = repository.refreshVodStreams()
