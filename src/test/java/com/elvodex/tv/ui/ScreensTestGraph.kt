package com.elvodex.tv.ui

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.elvodex.tv.data.api.ReleaseApi
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CacheTimestampDataStore
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.datastore.PlayerPreferencesDataStore
import com.elvodex.tv.data.realtime.RealtimeClient
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.data.repository.UpdateRepository
import com.elvodex.tv.data.sync.SyncManager
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import com.elvodex.tv.domain.usecase.LoginUseCase
import com.elvodex.tv.ui.login.LoginViewModel
import com.elvodex.tv.ui.settings.SettingsViewModel
import com.elvodex.tv.ui.splash.SplashViewModel
import com.elvodex.tv.ui.update.UpdateViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.create
import stubserver.StubServer

/** The app's own classes joined as the app module joins them, against the stub server. */
internal class ScreensTestGraph(stub: StubServer) {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val okHttp = OkHttpClient()
    private fun retrofit(base: String) = Retrofit.Builder().baseUrl(base).client(okHttp)
        .addConverterFactory(GsonConverterFactory.create()).build()
    private val api = retrofit(stub.baseUrl())
    val database = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    val credentials = CredentialsDataStore(app)
    val lastPlayed = LastPlayedChannelDataStore(app)
    val playerPreferences = PlayerPreferencesDataStore(app)
    private val cacheManager = CacheManager(CacheTimestampDataStore(app))
    val authRepository = AuthRepository(api.create(), credentials)
    val playlistRepository = PlaylistRepository(
        api.create(), api.create(), api.create(), database, credentials, cacheManager,
        RealtimeClient(okHttp, api.create()), api.create()
    )
    private val epgRepository = EpgRepository(api.create(), database, credentials, cacheManager)
    private val syncManager = SyncManager(
        if (WorkManager.isInitialized()) WorkManager.getInstance(app)
        else WorkManager.initialize(app, Configuration.Builder().build()).let { WorkManager.getInstance(app) }
    )
    private val autoLogin = AutoLoginUseCase(authRepository, playlistRepository, syncManager, cacheManager, epgRepository)

    init {
        runBlocking { authRepository.logout(); lastPlayed.clearLastPlayedChannelId(); cacheManager.clearAllCaches() }
    }

    fun loginViewModel() = LoginViewModel(
        LoginUseCase(authRepository, playlistRepository, syncManager, cacheManager), autoLogin,
        authRepository, playlistRepository, epgRepository
    )

    fun splashViewModel() = SplashViewModel(autoLogin, lastPlayed, playlistRepository)

    fun settingsViewModel() = SettingsViewModel(authRepository, playlistRepository, lastPlayed, playerPreferences)

    fun updateViewModel() = UpdateViewModel(
        app, UpdateRepository(retrofit(System.getProperty("release.api.base.url")!!).create(ReleaseApi::class.java), app, okHttp)
    )

    fun close() {
        playlistRepository.stopRealtime()
        database.close()
    }
}

/** ComponentActivity registered before the compose rule launches it (no test manifest here). */
internal fun withComponentActivity(rule: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(rule)

/** Waits in real time while the main looper's clock moves on, so delay() on Main comes due. */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}
