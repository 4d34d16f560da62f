package com.elvodex.tv.di

import android.app.Application
import androidx.room.Room
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.elvodex.tv.data.api.IptvApi
import com.elvodex.tv.data.api.PlaylistResolveApi
import com.elvodex.tv.data.api.RealtimeApi
import com.elvodex.tv.data.api.XtreamApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.cache.OkHttpCacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CacheTimestampDataStore
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.realtime.RealtimeClient
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule: Module = module {
    // Context
    single { androidContext() as Application }

    // HTTP client
    single {
        val dispatcher = Dispatcher().apply {
            maxRequests = 16
            // At most 16 requests run at once, and 4 of them per host, so one slow host can't take
            // every slot. Coil image loads share this client and count against the same limits.
            maxRequestsPerHost = 4
        }

        // A call may take at most 60 s in total, even if connecting (15 s) and reading (30 s) each
        // stay within their own limits.
        OkHttpClient.Builder()
            .cache(get<OkHttpCacheManager>().getCache())
            .dispatcher(dispatcher)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
    }

    // Image loading
    single { ImageLoader.Builder(androidContext())
        .okHttpClient(get<OkHttpClient>())
        .memoryCache {
            // Decoded images may use up to 18% of the app's available memory.
            MemoryCache.Builder(androidContext())
                .maxSizePercent(0.18)
                .build()
        }
        .diskCache {
            // 150L * 1024 * 1024 = 157,286,400 bytes. The cache lives under cacheDir, so the
            // system may clear it.
            DiskCache.Builder()
                .directory(androidContext().cacheDir.resolve("image_cache"))
                .maxSizeBytes(150L * 1024 * 1024)
                .build()
        }
        .build()
    }

    single<AppDatabase> {
        // Without a migration, a schema version change drops and recreates all tables. Renaming
        // the file abandons the existing data.
        Room.databaseBuilder(androidContext(), AppDatabase::class.java, "midwest_streams.db")
            .fallbackToDestructiveMigration()
            .build()
    }

    single { CredentialsDataStore(androidContext()) }

    single { LastPlayedChannelDataStore(androidContext()) }

    // Cache timestamp data store
    single { CacheTimestampDataStore(androidContext()) }

    // Player preferences data store
    single { PlayerPreferencesDataStore(androidContext()) }

    // Cache manager
    single { CacheManager(get()) }

    single<XtreamApi> { buildApiService() }

    single<IptvApi> { buildIptvApiService() }

    single<PlaylistResolveApi> { buildPlaylistResolveService() }

    single<RealtimeApi> { buildRealtimeApiService() }

    // The first dependency resolves only under the "realtime-ws" qualifier.
    single { RealtimeClient(get(named("realtime-ws")), get(), get()) }

    single { AuthRepository(get(), get()) }

    single { PlaylistRepository(get(), get(), get(), get(), get(), get(), get(), get()) }

    single { EpgRepository(get(), get(), get(), get()) }
}
