/*
 * Builds one isolated data layer per test. Every base URL points at the stub server, WorkManager
 * runs on a synchronous executor, and a private KoinApplication loads the app's definitions plus
 * one extra module that supplies the in-memory database. Tests resolve objects with get(), store
 * an account with saveAlice() and read the stub's log through providerCalls(). They must call
 * close() afterwards, which stops realtime polling, the database and the server.
 */
package com.elvodex.tv.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvodex.tv.data.cache.CacheManager
import com.elvodex.tv.data.database.AppDatabase
import com.elvodex.tv.data.datastore.CredentialsDataStore
import com.elvodex.tv.data.datastore.LastPlayedChannelDataStore
import com.elvodex.tv.data.repository.PlaylistRepository
import com.elvodex.tv.di.AppModuleDefinitions
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.annotation.KoinInternalApi
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import stubserver.StubServer

/**
 * The app's own Koin module (the one ElvoDexApplication loads), pointed at an in-process stub
 * server, with an in-memory database in place of the app's file.
 */
@OptIn(KoinInternalApi::class)
class DataLayerKit(val stub: StubServer = StubServer.start(0)) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    val application: KoinApplication
    val koin: Koin

    init {
        // These are set before the Koin application is built, so any definition that reads these
        // keys gets the stub's URL.
        for (key in listOf("api.base.url", "media.base.url", "release.api.base.url")) {
            System.setProperty(key, stub.baseUrl())
        }
        // SynchronousExecutor runs work as soon as it is handed over, so enqueued work and its
        // results can be inspected straight away.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        application = koinApplication {
            androidContext(context)
            // The database module comes after the app's definitions, so the AppDatabase resolved
            // everywhere is this in-memory one.
            modules(module(moduleDeclaration = AppModuleDefinitions), module { single { db } })
        }
        koin = application.koin
        // The DataStores live on for the whole JVM, so what an earlier test stored is cleared.
        runBlocking {
            koin.get<CredentialsDataStore>().clearCredentials()
            koin.get<LastPlayedChannelDataStore>().clearLastPlayedChannelId()
            koin.get<CacheManager>().clearAllCaches()
        }
    }

    /**
     * Reified, so the type argument alone picks the definition; the class's own helpers use it
     * too.
     */
    inline fun <reified T : Any> get(): T = koin.get()

    fun saveAlice() = runBlocking { get<CredentialsDataStore>().saveCredentials("alice", "alice-pass") }

    /** The provider API requests the stub has answered so far, as "action" (or "login"/"xmltv"). */
    fun providerCalls(): List<String> = stub.requests().mapNotNull { r ->
        when {
            r.startsWith("GET /xmltv.php") -> "xmltv"
            // For example, "GET /player_api.php?...&action=get_live_streams" counts as
            // "get_live_streams". A player_api request with no action counts as "login", and
            // requests to any other path are dropped.
            r.startsWith("GET /player_api.php") -> Regex("action=([a-z_]+)").find(r)?.groupValues?.get(1) ?: "login"
            else -> null
        }
    }

    /**
     * Realtime polling stops while the database is still open, and the stub server stops last.
     */
    fun close() {
        get<PlaylistRepository>().stopRealtime()
        db.close()
        stub.stop()
    }
}
