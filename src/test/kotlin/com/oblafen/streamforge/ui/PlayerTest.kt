/*
 * Plays streams through MainActivity against StubServer, rendering with native graphics so the
 * player's controls and time labels exist. Every test goes through `open`, which signs in, adds
 * the stream add-on, launches a deep link to a movie or an episode and waits for an active
 * profile. Only then does it hand the scenario to the steps. Screen coroutines are posted to the
 * main looper, so each wait idles that looper between checks. `waitWhileTimePasses` also moves the
 * looper's clock forward, for work that Cast and its chooser schedule later. Playback position is
 * read back from the on-screen time labels and compared with saved progress, Cast state, download
 * records, notifications and toasts.
 */
package com.oblafen.streamforge.ui

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.ServerSessions
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.StubServer
import com.oblafen.streamforge.downloads.DownloadStatus
import com.oblafen.streamforge.downloads.OfflineDownloadManager
import com.oblafen.streamforge.player.MpvController
import com.oblafen.streamforge.torrent.TorrentPlaybackService
import java.io.File
import java.time.Duration
import launcher.Device
import launcher.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The player and what a person does from a stream on: through MainActivity, against the replacement server. */
@RunWith(HostRunner::class)
@Config(qualifiers = "w400dp-h800dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class PlayerTest {
    /**
     * Device.mainThread is given to the rule as its effect context, which fits `until` idling the
     * main looper between checks.
     */
    @get:Rule
    val compose = createEmptyComposeRule(Device.mainThread)

    private val app: StreamForgeApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun server() {
        StubServer.ensureStarted()
        // Reloads add-ons from storage before each test.
        app.stremioClient.refreshFromStorage()
    }

    /** Signs in, adds the stream add-on and opens [link] (a title or episode) as a tap on it does. */
    private fun open(link: String, steps: (ActivityScenario<MainActivity>) -> Unit) {
        // Each test signs in a new session with the same name.
        ServerSessions.signInNew("player")
        app.stremioClient.addAddon(STREAM_ADDON)
        // The add-on must be listed before launch, or the title's stream list would lack its rows.
        ServerSessions.waitUntil { app.stremioClient.state.value.addons.any { it.manifestUrl == STREAM_ADDON } }
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)).use { scenario ->
            until(15_000) { app.libraryManager.state.value.activeProfileId != null }
            steps(scenario)
        }
    }

    /** Waits while the device's clock runs (delayed work on the main thread comes due), as time passes on a device. */
    private fun waitWhileTimePasses(ms: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(ms) {
        // Each poll advances the main looper's clock by 100 ms and runs what falls due. The limit
        // counts wall time, so 50 polls move the looper forward 5 s however long they take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }
    /** Waits while the screen's coroutines (posted to the main thread, [Device.mainThread]) run, as they do on a device. */
    private fun until(ms: Long, condition: () -> Boolean) = compose.waitUntil(ms) {
        // Runs only work already due, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, ms: Long = 30_000) = until(ms) { shown(text) }
    private fun tap(text: String) {
        val exact = hasText(text) or hasContentDescription(text)
        // Waits for an exact match only. Unlike a substring search, "Off" here never hits a longer
        // label.
        until(15_000) { compose.onAllNodes(exact).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(exact)[0].performClick()
    }
    private fun playStream(name: String) {
        // The scroll throws until a row with exactly this text exists, hence the retry.
        until(30_000) { runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(name)) }.isSuccess }
        tap(name)
    }

    /** The player's time labels (position, then length), in ms. */
    private fun times(): List<Long> = compose.onAllNodes(SemanticsMatcher("time label") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty().matches(TIME)
    }).fetchSemanticsNodes().map { node ->
        node.config[SemanticsProperties.Text].joinToString().split(":").fold(0L) { total, part -> total * 60 + part.toLong() } * 1000
    }
    /**
     * Gives -1 when no label is shown, so waits on a minimum position stay false.
     */
    private fun positionMs() = times().firstOrNull() ?: -1L
    /**
     * Sets the first progress-settable node, the seek bar, to the value in ms.
     */
    private fun seekTo(ms: Long) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(ms.toFloat()) }

    @Test
    fun aDirectStreamPlaysThroughTheLocalProxyWithItsControls() = open(MOVIE) { scenario ->
        playStream("Example 720p")
        // Two seconds of play prove that frames are moving, not just that the player opened.
        until(30_000) { positionMs() >= 2_000 }
        // The length comes from the MP4 header mpv read through the proxy.
        assertEquals(600_000L, times()[1])
        assertTrue(app.streamPlaybackEngine.state.value.streamUrl!!.endsWith("sample-720p.mp4"))
        scenario.onActivity { assertTrue(it.playbackActiveForPip) }
        tap("Pause")
        val paused = positionMs()
        // Real time passes while paused, and the label must not move.
        Thread.sleep(1_500)
        compose.waitForIdle()
        assertEquals(paused, positionMs())
        tap("Forward 10 seconds")
        until(5_000) { positionMs() >= paused + 10_000 }
        tap("Close player")
        // onActivity runs the lambda on the activity, so its result comes back through a captured
        // var. The wait lasts until closing clears the flag.
        until(5_000) { var active = true; scenario.onActivity { active = it.playbackActiveForPip }; !active }
    }

    @Test
    fun theMagnetStreamPlaysThroughTheTorrentService() = open(MOVIE) {
        playStream("Example torrent")
        // The engine's preparing state, from the torrent service in its own process.
        waitFor("Buffering")
        // 95_000 ms is the "1:35" length label. A position above 0 shows that the torrent stream
        // is playing.
        until(60_000) { times().getOrNull(1) == 95_000L && positionMs() > 0 }
        // A loopback URL means the player reads the torrent from a local address.
        assertTrue(app.streamPlaybackEngine.state.value.streamUrl!!.startsWith("http://127.0.0.1:"))
    }

    @Test
    fun progressIsSavedOnCloseAndTheNextStartResumesThere() = open(MOVIE) {
        playStream("Example 720p")
        until(30_000) { positionMs() >= 1_000 }
        seekTo(150_000)
        until(5_000) { positionMs() >= 150_000 }
        tap("Close player")
        // `!!` fails the test if closing saved nothing. The range allows for play between the seek
        // and the close.
        val saved = app.libraryManager.resumeFor("tt9100001", "movie", null)!!
        assertTrue(saved.playbackPositionMs in 150_000L..170_000L)
        assertEquals(600_000L, saved.durationMs)
        playStream("Example 720p")
        // Reaching 150 s within 30 s is only possible if playback started from the saved point,
        // not from zero.
        until(30_000) { positionMs() >= 150_000 }
    }

    @Test
    fun subtitlesAreChosenSizedAndTimed() = open(MOVIE) {
        playStream("Example 720p")
        until(30_000) { positionMs() >= 1_000 }
        tap("Subtitles")
        tap("tt9100001-vtt")
        // mpv is handed the add-on's WebVTT file through SubtitleFileStore.
        until(10_000) { File(app.cacheDir, "subs").listFiles().orEmpty().any { it.readText().startsWith("WEBVTT") } }
        tap("Subtitles")
        tap("1.5x")
        // Read right after the tap, with no wait, so the scale must be stored at once.
        assertEquals(1.5f, app.libraryManager.state.value.subtitleScale)
        tap("Subtitle timing")
        tap("+0.5")
        // The label has two spaces before the offset.
        waitFor("Subtitle sync  +0.5s")
        tap("Close")
        tap("Subtitles")
        tap("Off")
        tap("Subtitles")
        // After a reopen, the Off row must carry the "Selected" description.
        assertTrue(compose.onAllNodes(hasText("Off") and hasContentDescription("Selected")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aQuestionAboutTheScenePausesAndIsAnsweredFromItsSubtitles() = open(MOVIE) {
        playStream("Example 720p")
        until(30_000) { positionMs() >= 1_000 }
        seekTo(6_000)
        tap("Ask AI")
        // A "Play" control appearing shows that asking paused playback.
        until(5_000) { compose.onAllNodes(hasContentDescription("Play")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("What was said?")
        tap("Ask about this moment")
        waitFor("The line on screen is: \"A lighthouse keeper finds a message in a bottle.\"")
        // The time shown matches the 6 s seek.
        waitFor("Asked at 0:06")
    }

    @Test
    fun withSubtitlesOffOnlyProScenePlusReadsThemForTheAnswer() = open(MOVIE) {
        playStream("Example 720p")
        until(30_000) { positionMs() >= 1_000 }
        tap("Subtitles")
        tap("Off")
        seekTo(6_000)
        tap("Ask AI")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("What was said?")
        tap("Ask about this moment")
        waitFor("Asked at")
        // Without Pro, an answer still comes but does not quote the subtitle line.
        assertFalse(shown("The line on screen"))
        // Pro switched on for this device, as Settings' "Enable Pro on this device" does.
        app.proEntitlements.setLocalProEnabled(true)
        // The finally block turns Pro off again even when a wait fails, so later tests in the same
        // process start without it.
        try {
            tap("Ask about this moment")
            waitFor("The line on screen is: \"A lighthouse keeper finds a message in a bottle.\"")
        } finally {
            app.proEntitlements.setLocalProEnabled(false)
        }
    }

    @Test
    fun theStreamIsCastToTheReceiverAndStoppedFromTheMiniBar() = open(MOVIE) { scenario ->
        playStream("Example 720p")
        until(30_000) { positionMs() >= 1_000 }
        tap("Cast")
        // The route chooser is a framework dialog, not Compose, so it is searched through views.
        chooseInDialog("Pretend Cast receiver")
        val cast = app.castPlayback.state
        waitWhileTimePasses { cast.value.mediaLoaded }
        waitFor("Playing on Pretend Cast receiver")
        // Both `!!` fail the test if no cast session or remote media client exists.
        val receiver = CastContext.getSharedInstance(app).sessionManager.currentCastSession!!.remoteMediaClient!!
        assertEquals("Harbor Lights", receiver.mediaInfo!!.metadata!!.getString(MediaMetadata.KEY_TITLE))
        // Notifications are read only after Device.runServices has run.
        Device.runServices(app)
        assertTrue(Device.notifications(app).contains("Harbor Lights: Playing on Pretend Cast receiver"))
        tap("Pause")
        waitWhileTimePasses { cast.value.paused }
        tap("Close player")
        // Closing the player while casting leaves the mini bar showing.
        waitFor("Casting to Pretend Cast receiver")
        // Tapping the cast notification reopens the player on the TV's session (MainActivity is singleTop).
        assertFalse(shown("Playing on"))
        Device.runServices(app)
        Device.tapNotification(app, "Harbor Lights")
        scenario.onActivity { activity ->
            val launched = activity.intent
            // Hands the activity started from the notification tap to the running activity as a
            // new intent.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(app).nextStartedActivity)
            activity.intent = launched // ActivityScenario follows its activity by the intent it started with
        }
        waitFor("Playing on Pretend Cast receiver")
        tap("Close player")
        waitFor("Casting to Pretend Cast receiver")
        tap("Stop casting")
        // Waits until stopping from the mini bar has disconnected the session.
        waitWhileTimePasses { !cast.value.connected }
        assertFalse(shown("Casting to"))
        Device.runServices(app)
        // No notification for the title may remain once casting has stopped.
        assertFalse(Device.notifications(app).any { it.startsWith("Harbor Lights") })
    }

    @Test
    fun whenTheTvEndsTheSessionThePlayerGoesOnLocally() = open(MOVIE) {
        playStream("Example 720p")
        until(30_000) { positionMs() >= 1_000 }
        tap("Cast")
        chooseInDialog("Pretend Cast receiver")
        waitWhileTimePasses { app.castPlayback.state.value.mediaLoaded }
        // The receiver drops the session (someone stops it on the TV); casting has no session left.
        CastContext.getSharedInstance(app).sessionManager.endCurrentSession(true)
        waitWhileTimePasses { !app.castPlayback.state.value.connected }
        // The "10:00" length label returning means the local player has loaded the stream again.
        until(30_000) { times().getOrNull(1) == 600_000L }
        assertFalse(shown("Playing on"))
        val resumed = positionMs()
        // A position that keeps rising shows that local play goes on, not just that the player is
        // shown.
        until(5_000) { positionMs() > resumed }
    }

    @Test
    fun anEpisodeDownloadsIntoAPlayableFileAndASeriesBatchIsQueued() = open(EPISODE) { scenario ->
        // The person allows notifications when MainActivity asks: the batch reports through them.
        scenario.onActivity { Device.allowAskedPermissions(it) }
        until(30_000) { runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Example 720p")) }.isSuccess }
        // The stream list is brought into view first, then the episode's action button below it.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Episode actions"))
        tap("Episode actions")
        // Download needs the streams to be loaded first.
        until(30_000) { app.stremioClient.state.value.streams.isNotEmpty() }
        tap("Download")
        val downloads = app.offlineDownloads.items
        until(30_000) { downloads.value.any { it.status == DownloadStatus.COMPLETE } }
        // `single()` fails if more than one download exists.
        val done = downloads.value.single()
        // The ID reads title:season:episode, matching the link's season 1, episode 1.
        assertEquals("tt9200001:1:1", done.title.videoId)
        assertTrue(OfflineDownloadManager.looksLikeMediaFile(File(done.localPath!!)))
        // 320 × 1024 = 327_680 bytes.
        assertEquals(320L * 1024, File(done.localPath!!).length())

        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Download series"))
        tap("Download series")
        tap("Choose season")
        // The dialog ancestor keeps this click off any "Season 2" text on the page behind it.
        compose.onAllNodes(hasText("Season 2") and hasAnyAncestor(isDialog()))[0].performClick()
        until(60_000) { Device.notifications(app).any { it.startsWith("Downloads queued: Quiet Valley") } }
        // The set is the first episode plus both episodes of season 2, compared without regard to
        // order.
        assertEquals(setOf("tt9200001:1:1", "tt9200001:2:1", "tt9200001:2:2"), downloads.value.map { it.title.videoId }.toSet())
    }

    @Test
    fun aStreamThatFailsToStartShowsTheErrorAndRetry() {
        // A device where the torrent service can't be bound.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, TorrentPlaybackService::class.java))
        open(MOVIE) {
            playStream("Example torrent")
            waitFor("Playback failed")
            waitFor("Torrent playback is unavailable on this device.")
            // Each call drains Robolectric's queue of started services and counts starts of the
            // torrent service. The first call below clears the starts made before Retry, so the
            // second one counts only Retry's, exactly 1.
            val starts = { generateSequence { shadowOf(app).nextStartedService }.count { it.component?.className == TorrentPlaybackService::class.java.name } }
            starts()
            tap("Retry")
            // The stream is started again (and fails the same way).
            assertEquals(1, starts())
            waitFor("Torrent playback is unavailable on this device.")
        }
    }

    @Test
    fun aDownloadPastTheStorageLimitIsRefused() = open(EPISODE) {
        // 100_000 bytes is below the 327_680-byte file, so the download must be refused.
        app.offlineDownloads.setStorageLimitBytes(100_000)
        try {
            until(30_000) { runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Example 720p")) }.isSuccess }
            compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("Episode actions"))
            tap("Episode actions")
            until(30_000) { app.stremioClient.state.value.streams.isNotEmpty() }
            tap("Download")
            until(30_000) { app.offlineDownloads.items.value.any { it.status == DownloadStatus.FAILED } }
            until(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Download storage limit reached") == true }
            // Nothing of the refused download may remain in the directory.
            assertTrue(app.offlineDownloads.downloadsDir().listFiles().orEmpty().isEmpty())
        } finally {
            // Puts the limit back to 5 GiB, 5 shl 30 = 5_368_709_120 bytes, even after a failure.
            app.offlineDownloads.setStorageLimitBytes(5L shl 30)
        }
    }

    /** Taps a row of the shown framework dialog's list (the Cast route chooser). */
    private fun chooseInDialog(text: String) {
        // A depth-first search that returns the first TextView whose text equals the wanted text,
        // or null.
        fun find(view: View): TextView? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // The chooser lists the devices it finds a moment after it opens: the device's clock runs meanwhile.
        waitWhileTimePasses { ShadowDialog.getLatestDialog()?.window?.decorView?.let(::find) != null }
        // Walks up from that TextView to the view whose parent is the AdapterView, which is the
        // row itself.
        val row = generateSequence<View>(find(ShadowDialog.getLatestDialog().window!!.decorView)) { it.parent as? View }
            .first { it.parent is AdapterView<*> }
        val list = row.parent as AdapterView<*>
        // Clicks the row at its list position, which runs the list's item click handler as a tap
        // would.
        list.performItemClick(row, list.getPositionForView(row), 0)
    }

    private companion object {
        const val STREAM_ADDON = "https://stream-addon.example/manifest.json"
        const val MOVIE = "cinemize://open?type=movie&id=tt9100001"
        const val EPISODE = "cinemize://open?type=series&id=tt9200001&season=1&episode=1"
        /**
         * Matches "m:ss" or "h:mm:ss", as `times` expects.
         */
        val TIME = Regex("\\d+:\\d\\d(:\\d\\d)?")
    }
}
