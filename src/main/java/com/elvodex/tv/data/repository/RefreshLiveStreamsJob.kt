/*
 * Wraps the repository's live streams refresh as a module-internal suspending job.
 */
package com.elvodex.tv.data.repository

internal suspend fun refreshLiveStreamsJob(repository: PlaylistRepository) = repository.refreshLiveStreams()
