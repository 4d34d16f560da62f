/*
 * Builds each object of the dependency graph: the shared HTTP client with its request limits and
 * timeouts, the Coil image loader, the Room database, the DataStores, the repositories and
 * managers, the Retrofit services, the realtime client and the view models. Every builder is an
 * extension on a Koin Scope that takes a ParametersHolder, so it can resolve what it needs with
 * get() and androidContext() from the scope it runs in. The short builders construct their object
 * inline; the rest pass the scope and the parameters unchanged to a builder function of the same
 * name.
 */
package com.elvodex.tv.di

import android.app.Application
import androidx.room.Room
import androidx.work.WorkManager
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.elvodex.tv.data.api.IptvApi
import com.elvodex.tv.data.api.PlaylistResolveApi
import com.elvodex.tv.data.api.RealtimeApi
import com.elvodex.tv.data.api.ReleaseApi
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
import com.elvodex.tv.data.repository.ImageRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.repository.UpdateRepository
import com.elvodex.tv.data.sync.SyncManager
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import com.elvodex.tv.domain.usecase.LoginUseCase
import com.elvodex.tv.ui.home.HomeViewModel
import com.elvodex.tv.ui.login.LoginViewModel
import com.elvodex.tv.ui.player.PlayerViewModel
import com.elvodex.tv.ui.series.SeriesDetailViewModel
import com.elvodex.tv.ui.series.SeriesPlayerViewModel
import com.elvodex.tv.ui.settings.SettingsViewModel
import com.elvodex.tv.ui.splash.SplashViewModel
import com.elvodex.tv.ui.update.UpdateViewModel
import com.elvodex.tv.ui.vod.VodPlayerViewModel
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder
import org.koin.core.scope.Scope
import retrofit2.Retrofit

// The definition helpers that AppModuleDefinitions calls (and appModule, for its longer bodies):
// each builds one binding in the Koin scope it runs in.

internal fun Scope.applicationDefinition(parameters: ParametersHolder): Application =
    androidContext() as Application

/**
 * Each run builds a new client with its own Dispatcher, so the request limits apply per client;
 * the HTTP cache comes from OkHttpCacheManager, which must be resolvable in this scope first.
 */
internal fun Scope.okHttpClientDefinition(parameters: ParametersHolder): OkHttpClient {
    val dispatcher = Dispatcher().apply {
        maxRequests = 16
        // At most 16 requests run at once, and 4 of them per host, so one slow host can't take
        // every slot. Coil image loads share this client and count against the same limits.
        maxRequestsPerHost = 4
    }

    // A call may take at most 60 s in total, even if connecting (15 s) and reading (30 s) each
    // stay within their own limits.
    return OkHttpClient.Builder()
        .cache(get<OkHttpCacheManager>().cache)
        .dispatcher(dispatcher)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .build()
}

/**
 * Images go through the same OkHttpClient, so they also use its HTTP cache and timeouts alongside
 * Coil's own caches. For example, where the available memory Coil measures is 256 MB, the memory
 * cache gets about 46 MB.
 */
internal fun Scope.imageLoaderDefinition(parameters: ParametersHolder): ImageLoader =
    ImageLoader.Builder(androidContext())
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

internal fun Scope.appDatabaseDefinition(parameters: ParametersHolder): AppDatabase =
    // Without a migration, a schema version change drops and recreates all tables. Renaming
    // the file abandons the existing data.
    Room.databaseBuilder(androidContext(), AppDatabase::class.java, "midwest_streams.db")
        .fallbackToDestructiveMigration()
        .build()

/**
 * Each DataStore wrapper gets the application context from androidContext(), which fails unless
 * the Koin setup registered an Android context.
 */
internal fun Scope.credentialsDataStoreDefinition(parameters: ParametersHolder) = CredentialsDataStore(androidContext())

internal fun Scope.lastPlayedChannelDataStoreDefinition(parameters: ParametersHolder) =
    LastPlayedChannelDataStore(androidContext())

internal fun Scope.cacheTimestampDataStoreDefinition(parameters: ParametersHolder) =
    CacheTimestampDataStore(androidContext())

internal fun Scope.playerPreferencesDataStoreDefinition(parameters: ParametersHolder) =
    PlayerPreferencesDataStore(androidContext())

/**
 * get() here and in the repository builders resolves each dependency by the type the constructor
 * expects at that position. A change of parameter types needs no edit here as long as their number
 * stays the same, but each new type must have a binding.
 */
internal fun Scope.cacheManagerDefinition(parameters: ParametersHolder) = CacheManager(get())

internal fun Scope.authRepositoryDefinition(parameters: ParametersHolder) = AuthRepository(get(), get())

/**
 * Eight dependencies, each resolved by type at its position; if two parameters had the same type,
 * both would receive the single binding for that type.
 */
internal fun Scope.playlistRepositoryDefinition(parameters: ParametersHolder) =
    PlaylistRepository(get(), get(), get(), get(), get(), get(), get(), get())

/**
 * Four dependencies, resolved by type in the same way.
 */
internal fun Scope.epgRepositoryDefinition(parameters: ParametersHolder) = EpgRepository(get(), get(), get(), get())

/**
 * From here on each builder passes this scope and the caller's parameters to its builder function,
 * so parameters given at injection reach it unchanged.
 */
internal fun Scope.retrofitDefinition(parameters: ParametersHolder): Retrofit = RetrofitDefinition(this, parameters)

internal fun Scope.xtreamApiDefinition(parameters: ParametersHolder): XtreamApi = XtreamApiDefinition(this, parameters)

internal fun Scope.iptvApiDefinition(parameters: ParametersHolder): IptvApi = IptvApiDefinition(this, parameters)

internal fun Scope.realtimeApiDefinition(parameters: ParametersHolder): RealtimeApi = RealtimeApiDefinition(this, parameters)

internal fun Scope.playlistResolveApiDefinition(parameters: ParametersHolder): PlaylistResolveApi = PlaylistResolveApiDefinition(this, parameters)

internal fun Scope.releaseApiDefinition(parameters: ParametersHolder): ReleaseApi = ReleaseApiDefinition(this, parameters)

internal fun Scope.okHttpCacheManagerDefinition(parameters: ParametersHolder): OkHttpCacheManager = OkHttpCacheManagerDefinition(this, parameters)

internal fun Scope.imageRepositoryDefinition(parameters: ParametersHolder): ImageRepository = ImageRepositoryDefinition(this, parameters)

internal fun Scope.updateRepositoryDefinition(parameters: ParametersHolder): UpdateRepository = UpdateRepositoryDefinition(this, parameters)

internal fun Scope.loginUseCaseDefinition(parameters: ParametersHolder): LoginUseCase = LoginUseCaseDefinition(this, parameters)

internal fun Scope.autoLoginUseCaseDefinition(parameters: ParametersHolder): AutoLoginUseCase = AutoLoginUseCaseDefinition(this, parameters)

internal fun Scope.syncManagerDefinition(parameters: ParametersHolder): SyncManager = SyncManagerDefinition(this, parameters)

internal fun Scope.workManagerDefinition(parameters: ParametersHolder): WorkManager = WorkManagerDefinition(this, parameters)

/**
 * RealtimeClient keeps its cursor, playlist id and polling job in the instance, so that state is
 * shared only among callers handed the same instance.
 */
internal fun Scope.realtimeClientDefinition(parameters: ParametersHolder): RealtimeClient = RealtimeClientDefinition(this, parameters)

/**
 * The view model builders also get the ParametersHolder, so values passed when a screen requests
 * its view model reach the builder.
 */
internal fun Scope.splashViewModelDefinition(parameters: ParametersHolder): SplashViewModel = SplashViewModelDefinition(this, parameters)

internal fun Scope.loginViewModelDefinition(parameters: ParametersHolder): LoginViewModel = LoginViewModelDefinition(this, parameters)

internal fun Scope.homeViewModelDefinition(parameters: ParametersHolder): HomeViewModel = HomeViewModelDefinition(this, parameters)

internal fun Scope.playerViewModelDefinition(parameters: ParametersHolder): PlayerViewModel = PlayerViewModelDefinition(this, parameters)

internal fun Scope.settingsViewModelDefinition(parameters: ParametersHolder): SettingsViewModel = SettingsViewModelDefinition(this, parameters)

internal fun Scope.seriesDetailViewModelDefinition(parameters: ParametersHolder): SeriesDetailViewModel = SeriesDetailViewModelDefinition(this, parameters)

internal fun Scope.seriesPlayerViewModelDefinition(parameters: ParametersHolder): SeriesPlayerViewModel = SeriesPlayerViewModelDefinition(this, parameters)

internal fun Scope.vodPlayerViewModelDefinition(parameters: ParametersHolder): VodPlayerViewModel = VodPlayerViewModelDefinition(this, parameters)

internal fun Scope.updateViewModelDefinition(parameters: ParametersHolder): UpdateViewModel = UpdateViewModelDefinition(this, parameters)

// The Retrofit services of appModule, built as their definitions build them.
internal fun Scope.buildXtreamApiService(): XtreamApi = XtreamApiDefinition(this, emptyParametersHolder())

/**
 * Calls the builder directly rather than get<IptvApi>(), so it skips the registered binding and
 * uses whatever the builder returns on this call.
 */
internal fun Scope.buildIptvApiService(): IptvApi = IptvApiDefinition(this, emptyParametersHolder())

internal fun Scope.buildPlaylistResolveService(): PlaylistResolveApi =
    PlaylistResolveApiDefinition(this, emptyParametersHolder())

/**
 * The same holds for RealtimeApi; with the empty holder, the builder sees no parameters.
 */
internal fun Scope.buildRealtimeApiService(): RealtimeApi = RealtimeApiDefinition(this, emptyParametersHolder())
