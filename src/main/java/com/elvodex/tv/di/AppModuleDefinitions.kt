/*
 * Registers the app's dependency graph with Koin. Invoking this object on a Module adds one
 * definition per type, and each lambda hands its Koin parameters to a matching definition function
 * that builds the instance. Networking, API, image, database, DataStore, cache, repository, use
 * case, sync, WorkManager and realtime types are registered as singles, which Koin builds once on
 * first request and then reuses. Screen ViewModels are registered with viewModel instead. Koin
 * resolves dependencies by type when they are requested, so the order of these registrations does
 * not set construction order.
 */
package com.elvodex.tv.di

import android.app.Application

import androidx.work.WorkManager

import coil.ImageLoader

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

import okhttp3.OkHttpClient

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module

import retrofit2.Retrofit

/**
 * Because the object is a (Module) -> Unit, it can be passed anywhere a function that fills a
 * Module is expected, and each call adds the same set of definitions to the Module it receives.
 */
internal object AppModuleDefinitions : (Module) -> Unit {
    override fun invoke(module: Module) {
        // Here it is the ParametersHolder Koin gives each definition lambda, so any parameters a
        // caller supplies when requesting the type reach the definition function.
        module.single<Application> { applicationDefinition(it) }
        module.single<OkHttpClient> { okHttpClientDefinition(it) }
        module.single<Retrofit> { retrofitDefinition(it) }
        module.single<XtreamApi> { xtreamApiDefinition(it) }
        module.single<IptvApi> { iptvApiDefinition(it) }
        module.single<RealtimeApi> { realtimeApiDefinition(it) }
        module.single<PlaylistResolveApi> { playlistResolveApiDefinition(it) }
        module.single<ReleaseApi> { releaseApiDefinition(it) }
        // OkHttpCacheManager and CacheManager are bound under separate type keys, so a request for
        // one type is matched only against its own definition.
        module.single<OkHttpCacheManager> { okHttpCacheManagerDefinition(it) }
        module.single<ImageLoader> { imageLoaderDefinition(it) }

        // Room
        module.single<AppDatabase> { appDatabaseDefinition(it) }

        // DataStores
        module.single<CredentialsDataStore> { credentialsDataStoreDefinition(it) }
        module.single<LastPlayedChannelDataStore> { lastPlayedChannelDataStoreDefinition(it) }
        module.single<CacheTimestampDataStore> { cacheTimestampDataStoreDefinition(it) }
        module.single<PlayerPreferencesDataStore> { playerPreferencesDataStoreDefinition(it) }

        // Cache
        module.single<CacheManager> { cacheManagerDefinition(it) }

        // Repositories
        module.single<AuthRepository> { authRepositoryDefinition(it) }
        module.single<PlaylistRepository> { playlistRepositoryDefinition(it) }
        module.single<EpgRepository> { epgRepositoryDefinition(it) }
        module.single<ImageRepository> { imageRepositoryDefinition(it) }
        module.single<UpdateRepository> { updateRepositoryDefinition(it) }

        // Use Cases
        module.single<LoginUseCase> { loginUseCaseDefinition(it) }
        module.single<AutoLoginUseCase> { autoLoginUseCaseDefinition(it) }

        // Sync
        module.single<SyncManager> { syncManagerDefinition(it) }

        // WorkManager
        module.single<WorkManager> { workManagerDefinition(it) }

        // Realtime
        module.single<RealtimeClient> { realtimeClientDefinition(it) }

        // ViewModels
        module.viewModel<SplashViewModel> { splashViewModelDefinition(it) }
        module.viewModel<LoginViewModel> { loginViewModelDefinition(it) }
        module.viewModel<HomeViewModel> { homeViewModelDefinition(it) }
        module.viewModel<PlayerViewModel> { playerViewModelDefinition(it) }
        module.viewModel<SettingsViewModel> { settingsViewModelDefinition(it) }
        module.viewModel<SeriesDetailViewModel> { seriesDetailViewModelDefinition(it) }
        module.viewModel<SeriesPlayerViewModel> { seriesPlayerViewModelDefinition(it) }
        module.viewModel<VodPlayerViewModel> { vodPlayerViewModelDefinition(it) }
        module.viewModel<UpdateViewModel> { updateViewModelDefinition(it) }
    }
}
