/*
 * Checks that creating the application object builds its managers and enqueues its background
 * work. The listed properties must be non-null and cast playback must be present. WorkManager must
 * also hold at least one WorkInfo for each unique work name, covering both the "_now" and the
 * plain variants.
 */
package com.oblafen.streamforge

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import launcher.HostRunner

@RunWith(HostRunner::class)
class AppStartTest {
    @Test
    fun applicationBuildsItsManagersAndSchedulesItsWork() {
        val app = ApplicationProvider.getApplicationContext<StreamForgeApp>()
        listOf(
            app.streamPlaybackEngine, app.stremioClient, app.libraryManager, app.accountManager, app.proEntitlements,
            app.offlineDownloads, app.seriesDownloadBatcher, app.librarySyncClient, app.castPlayback
        ).forEach { checkNotNull(it) }
        assertTrue(app.hasCastPlayback)
        val work = WorkManager.getInstance(app)
        for (name in listOf(
            "streamforge_content_monitor_now", "streamforge_content_monitor",
            "streamforge_social_notifications_now", "streamforge_social_notifications"
        )) {
            // get() blocks on the future, and the work name doubles as the failure message.
            assertTrue(name, work.getWorkInfosForUniqueWork(name).get().isNotEmpty())
        }
    }
}
