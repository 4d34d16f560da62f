/*
 * Runs the login and auto-login use cases against the stub's accounts. A good login must store the
 * credentials and device name and enqueue the unique "playlist_sync" and "epg_sync" work. After
 * it, auto-login succeeds and, with nothing loaded yet, asks for both refreshes. Refused logins
 * must return the server's message, store nothing and leave auto-login without any request.
 */
package com.elvodex.tv.domain

import android.app.Application
import androidx.work.WorkManager
import com.elvodex.tv.data.DataLayerKit
import com.elvodex.tv.data.repository.AuthRepository
import com.elvodex.tv.domain.usecase.AutoLoginUseCase
import com.elvodex.tv.domain.usecase.LoginUseCase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginTest {
    private val kit = DataLayerKit()
    private val login = kit.get<LoginUseCase>()
    private val autoLogin = kit.get<AutoLoginUseCase>()
    private val auth = kit.get<AuthRepository>()

    @After
    fun tearDown() = kit.close()

    @Test
    fun goodLoginStoresTheAccountSchedulesSyncAndAutoLoginThenSucceeds() = runBlocking {
        // The third argument is the device name that is read back below.
        assertTrue(login("alice", "alice-pass", "Living Room TV").isSuccess)

        assertEquals("alice" to "alice-pass", auth.getCredentials().first())
        assertEquals("Living Room TV", auth.getDeviceName().first())
        // This is the test WorkManager the kit set up, so the work enqueued by the login can be
        // queried here.
        val work = WorkManager.getInstance(kit.context)
        // Exactly one entry under each name, since these are unique work names.
        assertEquals(1, work.getWorkInfosForUniqueWork("playlist_sync").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("epg_sync").get().size)

        val outcome = autoLogin().getOrThrow()
        assertTrue(outcome.success)
        // Nothing has been loaded yet, so both sections ask for a refresh.
        assertTrue(outcome.needsPlaylistRefresh)
        assertTrue(outcome.needsEpgRefresh)
    }

    @Test
    fun refusedAccountAndWrongPasswordFailWithTheServersMessageAndStoreNothing() = runBlocking {
        // The stub refuses carol's account outright, while alice with a wrong password fails with
        // a different reason. Both messages carry the "Authentication failed: " prefix.
        val refused = login("carol", "carol-pass")
        assertEquals("Authentication failed: Account is disabled", refused.exceptionOrNull()?.message)
        val wrong = login("alice", "not-her-password")
        assertEquals("Authentication failed: Invalid username or password", wrong.exceptionOrNull()?.message)

        assertNull(auth.getCredentials().first())
        assertFalse(auth.isLoggedIn())
        // With nothing stored, auto-login makes no request and reports no login.
        val before = kit.stub.requests().size
        assertFalse(autoLogin().getOrThrow().success)
        assertEquals(before, kit.stub.requests().size)
    }
}
