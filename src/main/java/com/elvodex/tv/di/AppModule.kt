/*
 * Registers the app's shared objects with Koin: the context, HTTP and image clients, database,
 * data stores, API services, realtime client and repositories. Each `single` yields one instance,
 * created when first requested. Each `get()` argument is filled by type from these same
 * definitions, so declaration order does not matter, but every requested type must be declared
 * here.
 */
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

/**
 * `androidContext()` works only after Koin was started with an Android context, and the cast below
 * fails if that context is not an `Application`.
 */
val appModule: Module = module {
    // Context
    single { androidContext() as Application }

    // HTTP client
    single { okHttpClientDefinition(it) }

    // Image loading
    single { imageLoaderDefinition(it) }

    // The explicit type argument registers the database under `AppDatabase`, the type that `get()`
    // calls ask for.
    single<AppDatabase> { appDatabaseDefinition(it) }

    single { CredentialsDataStore(androidContext()) }

    single { LastPlayedChannelDataStore(androidContext()) }

    // Cache timestamp data store
    single { CacheTimestampDataStore(androidContext()) }

    // Player preferences data store
    single { PlayerPreferencesDataStore(androidContext()) }

    // Cache manager
    single { CacheManager(get()) }

    // Each service is registered under its interface type, so any constructor parameter of that
    // type resolves to it.
    single<XtreamApi> { buildXtreamApiService() }

    single<IptvApi> { buildIptvApiService() }

    single<PlaylistResolveApi> { buildPlaylistResolveService() }

    single<RealtimeApi> { buildRealtimeApiService() }

    single { RealtimeClient(get(), get()) }

    single { AuthRepository(get(), get()) }

    // Each `get()` matches one constructor parameter by its type, so adding a parameter needs
    // another `get()` and a matching definition in this module.
    single { PlaylistRepository(get(), get(), get(), get(), get(), get(), get(), get()) }

    single { EpgRepository(get(), get(), get(), get()) }
}
