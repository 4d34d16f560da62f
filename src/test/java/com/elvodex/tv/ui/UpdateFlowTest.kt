/*
 * Tests the in-app update path from UpdateViewModel through UpdateRepository against the stub's
 * release host. A manual check must find version code 2, and the download must end in
 * ReadyToInstall. Installing must then start a view activity for a package archive served as a
 * content URI by the app's file provider. A checksum mismatch must end in Error with no file kept.
 * awaitValue is shared with the splash test.
 */
package com.elvodex.tv.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvodex.tv.data.DataLayerKit
import com.elvodex.tv.data.repository.UpdateRepository
import com.elvodex.tv.ui.update.UpdateState
import com.elvodex.tv.ui.update.UpdateViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Polls a ViewModel state while the main looper, where viewModelScope works, runs and its clock moves on. */
internal fun <T> awaitValue(timeoutMs: Long = 15_000, read: () -> T, done: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each round moves the looper clock 50 ms, then sleeps 20 ms of real time so work on other
        // threads can progress. Once the deadline passes, check fails the test and reports the
        // last value.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        val v = read()
        if (done(v)) return v
        check(System.currentTimeMillis() < end) { "timed out; last value $v" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateFlowTest {
    private lateinit var kit: DataLayerKit
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repository: UpdateRepository
    private lateinit var vm: UpdateViewModel

    @Before
    fun setUp() {
        kit = DataLayerKit()
        repository = kit.get()
        vm = kit.get()
    }

    @After
    fun tearDown() = kit.close()

    private fun checkAndDownload(): UpdateState {
        vm.checkForUpdates(manual = true)
        // The first non-Idle state is cast, so any other state, an error for one, fails here with
        // a ClassCastException.
        val found = awaitValue(read = { vm.updateState.value }) { it !is UpdateState.Idle } as UpdateState.UpdateAvailable
        assertEquals(2, found.releaseInfo.versionCode)
        vm.downloadUpdate(found.releaseInfo)
        // Either end state stops the wait, and each test asserts which one it got.
        return awaitValue(read = { vm.updateState.value }) { it is UpdateState.ReadyToInstall || it is UpdateState.Error }
    }

    @Test
    fun updateFoundOnTheReleaseHostIsDownloadedVerifiedAndHandedToTheInstaller() {
        assertTrue(checkAndDownload() is UpdateState.ReadyToInstall)

        vm.installUpdate()
        // Robolectric records activities started from the application instead of launching them.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.elvodex.tv.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun fileWhoseChecksumDiffersIsRefused() {
        // The release host is made to publish a checksum other than the file's, so the download
        // must end in Error.
        kit.stub.setReleaseSha256Override("0".repeat(64))
        assertTrue(checkAndDownload() is UpdateState.Error)
        // After the refused download, no APK file is left.
        assertNull(repository.getDownloadedApkFile())
    }
}
