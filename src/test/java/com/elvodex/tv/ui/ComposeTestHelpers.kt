/*
 * Robolectric helpers shared by the Compose screen tests. One is a rule chain that registers
 * ComponentActivity with the shadow package manager before the compose rule starts. The other is a
 * wait that moves the main looper's clock while it polls.
 */
package com.elvodex.tv.ui

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** ComponentActivity registered before the compose rule launches it (no test manifest here). */
internal fun withComponentActivity(rule: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(rule)

/** Waits in real time while the main looper's clock moves on, so delay() on Main comes due. */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(15_000) {
    // Each poll moves the paused main looper 50 ms; waitUntil gives up after 15 seconds of real
    // time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}
