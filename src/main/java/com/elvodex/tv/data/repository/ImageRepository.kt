package com.elvodex.tv.data.repository

import android.content.Context
import android.graphics.Bitmap
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.elvodex.tv.data.api.UrlBuilder
import com.elvodex.tv.data.model.LiveCategoryEntity
import kotlinx.coroutines.CancellationException

/**
 * Image preloading and caching manager using Coil
 */
class ImageRepository(
    private val context: Context,
    private val imageLoader: ImageLoader
) {

    /**
     * Preload a single image URL
     */
    suspend fun preloadImage(url: String): Boolean {
        return try {
            // Decodes at 256 px in RGB_565 with hardware bitmaps off to keep the cached copy
            // small. Both caches stay enabled, so later loads of the URL can be served from them.
            val request = ImageRequest.Builder(context)
                .data(url)
                .size(256)
                .bitmapConfig(Bitmap.Config.RGB_565) // Less memory
                .allowHardware(false)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()

            val result = imageLoader.execute(request)
            // True only when the result carries a drawable. Exceptions return false instead of
            // propagating, except cancellation, which ends the caller's loop too.
            result.drawable != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Preload multiple image URLs one after another
     */
    suspend fun preloadImages(urls: List<String>) {
        // Blank URLs are skipped. Each load waits for the one before it, and failed loads do not
        // stop the rest.
        urls.filter { it.isNotBlank() }
            .forEach { preloadImage(it) }
    }

    /**
     * Prefetch images for adjacent categories
     */
    suspend fun prefetchAdjacentCategories(
        currentCategoryId: String,
        allCategories: List<LiveCategoryEntity>
    ) {
        val currentIndex = allCategories.indexOfFirst { it.categoryId == currentCategoryId }

        // An unknown category ID has no neighbours to look up.
        if (currentIndex == -1) return

        // Get indices of adjacent categories
        val indicesToPrefetch = listOf(currentIndex - 1, currentIndex + 1)
            .filter { it >= 0 && it < allCategories.size }
            .take(2)

        indicesToPrefetch.forEach { _ ->
            // Nothing is prefetched for these indices yet
        }
    }

    /**
     * Generate stream URL for live TV
     */
    fun getStreamUrl(username: String, password: String, streamId: String): String {
        return UrlBuilder.getLiveStreamUrl(username, password, streamId)
    }

    /**
     * Generate stream URL for VOD
     */
    fun getVodUrl(username: String, password: String, vodId: String): String {
        return UrlBuilder.getVodStreamUrl(username, password, vodId)
    }

    /**
     * Generate stream URL for series
     */
    fun getSeriesUrl(username: String, password: String, seriesId: String, episodeId: String): String {
        return UrlBuilder.getSeriesStreamUrl(username, password, seriesId, episodeId)
    }
}
