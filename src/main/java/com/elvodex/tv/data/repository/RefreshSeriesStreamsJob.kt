package com.elvodex.tv.data.repository

/**
 * Series streams must succeed before refreshSeriesInfo runs in refreshAllSectionsAndInfo.
 */
internal suspend fun refreshSeriesStreamsJob(repository: PlaylistRepository) = repository.refreshSeriesStreams()
