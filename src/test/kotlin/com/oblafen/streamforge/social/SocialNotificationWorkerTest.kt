/*
 * Runs the social notification worker end to end. It launches MainActivity and checks that the
 * only permission asked for and granted is the notification permission. A second account on a
 * second phone then shares a collaborative collection with this profile. Running the enqueued work
 * posts exactly one invite notification, and a second run posts nothing, because delivered
 * notifications are not posted again.
 */
package com.oblafen.streamforge.social

import androidx.test.core.app.ActivityScenario
import com.oblafen.streamforge.MainActivity
import java.util.UUID
import launcher.Device
import launcher.HostRunner
import launcher.SecondPhone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class SocialNotificationWorkerTest {
    @Test
    fun aSecondAccountsInviteIsPostedOnceAsASystemNotification() {
        val app = TestProfiles.app()
        val me = TestProfiles.register(app, "ida")
        // The activity launch is what enqueues the worker that Device.runEnqueuedWork runs below.
        ActivityScenario.launch(MainActivity::class.java).use { screen ->
            screen.onActivity { assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), Device.allowAskedPermissions(it)) }
            // An eight-character UUID suffix keeps the second account's email unique for each run.
            val friend = SecondPhone("kai-${UUID.randomUUID().toString().take(8)}@mail.example")
            friend.share(me.id, "Weekend", listOf("tt9100001"), collaborate = true)
            // The app enqueued the worker at its start; the device's scheduler runs it.
            assertEquals(listOf("Invite to collaborate: ${friend.name} shared the collection \"Weekend\" with you"), Device.runEnqueuedWork(app).posted)
            // Delivered notifications are not posted again by the next run.
            assertEquals(emptyList<String>(), Device.runEnqueuedWork(app).posted)
        }
    }
}
