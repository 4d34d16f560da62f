/*
 * Lazily creates a 100 MB OkHttp disk cache in an "http" folder under the app cache directory,
 * with calls to clear it and read its current and maximum byte sizes.
 */
package com.elvodex.tv.data.cache

import android.content.Context
import java.io.File
import okhttp3.Cache

class OkHttpCacheManager(private val context: Context) {
    val cache: Cache by lazy {
        val cacheDir = File(context.cacheDir, "http")
        val cacheSize = 100L * 1024L * 1024L // 100 MB

        Cache(cacheDir, cacheSize)
    }

    fun clearCache() {
        cache.evictAll()
    }

    fun getCacheSize(): Long = cache.size()

    fun getMaxCacheSize(): Long = cache.maxSize()
}
