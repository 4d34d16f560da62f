package com.elvodex.tv.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CacheTimestampDataStore
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.data.repository.EpgRepository
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.di.AutoLoginUseCaseDefinition
import com.elvodex.tv.di.IptvApiDefinition
import com.elvodex.tv.di.LoginUseCaseDefinition
import com.elvodex.tv.di.PlaylistResolveApiDefinition
import com.elvodex.tv.di.RealtimeApiDefinition
import com.elvodex.tv.di.RealtimeClientDefinition
import com.elvodex.tv.di.RetrofitDefinition
import com.elvodex.tv.di.SyncManagerDefinition
import com.elvodex.tv.di.WorkManagerDefinition
import com.elvodex.tv.di.XtreamApiDefinition
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import stubserver.StubServer

/**
 * The data layer wired the way the app wires it (the di definitions, the repositories' own
 * constructors), against an in-process stub server and an in-memory database.
 */
class DataLayerKit {
    val stub: StubServer = StubServer.start(0)
    val context: Context = ApplicationProvider.getApplicationContext()
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    val koin: Koin

    init {
        System.setProperty("api.base.url", stub.baseUrl())
        System.setProperty("media.base.url", stub.baseUrl())
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        koin = koinApplication {
            androidContext(context)
            modules(module {
                single { OkHttpClient() }
                single(definition = RetrofitDefinition)
                single(definition = XtreamApiDefinition)
                single(definition = IptvApiDefinition)
                single(definition = PlaylistResolveApiDefinition)
                single(definition = RealtimeApiDefinition)
                single(definition = RealtimeClientDefinition)
                single { db }
                single { CredentialsDataStore(context) }
                single { CacheTimestampDataStore(context) }
                single { CacheManager(get()) }
                single { AuthRepository(get(), get()) }
                single { PlaylistRepository(get(), get(), get(), get(), get(), get(), get(), get()) }
                single { EpgRepository(get(), get(), get(), get()) }
                single(definition = WorkManagerDefinition)
                single(definition = SyncManagerDefinition)
                single(definition = LoginUseCaseDefinition)
                single(definition = AutoLoginUseCaseDefinition)
            })
        }.koin
        // The DataStores live on for the whole JVM, so what an earlier test stored is cleared.
        runBlocking {
            koin.get<CredentialsDataStore>().clearCredentials()
            koin.get<CacheManager>().clearAllCaches()
        }
    }

    inline fun <reified T : Any> get(): T = koin.get()

    fun saveAlice() = runBlocking { get<CredentialsDataStore>().saveCredentials("alice", "alice-pass") }

    /** The provider API requests the stub has answered so far, as "action" (or "login"/"xmltv"). */
    fun providerCalls(): List<String> = stub.requests().mapNotNull { r ->
        when {
            r.startsWith("GET /xmltv.php") -> "xmltv"
            r.startsWith("GET /player_api.php") -> Regex("action=([a-z_]+)").find(r)?.groupValues?.get(1) ?: "login"
            else -> null
        }
    }

    fun close() {
        get<PlaylistRepository>().stopRealtime()
        db.close()
        stub.stop()
    }
}
