/*
 * Sets up the application, and in the app's main process only it builds the shared service objects
 * that screens read from it. It also supplies one cached Coil image loader for the whole app.
 * onCreate runs first and decides whether this is the main process; other processes return early
 * and leave every lateinit service unset. Two StateFlows carry one-shot UI requests, a pending
 * deep link and an open-cast-player flag, which one side sets and another clears. The memory
 * callbacks empty the image memory cache, and onTerminate closes the playback engine and shuts
 * down the loader.
 */
package com.oblafen.streamforge

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Process
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.cast.CastPlaybackController
import com.oblafen.streamforge.deeplink.CinemizeDeepLink
import com.oblafen.streamforge.downloads.OfflineDownloadManager
import com.oblafen.streamforge.downloads.SeriesDownloadBatcher
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibrarySyncClient
import com.oblafen.streamforge.monitoring.MonitoringScheduler
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.pro.ProEntitlementManager
import com.oblafen.streamforge.social.SocialNotificationScheduler
import com.oblafen.streamforge.stremio.StremioClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StreamForgeApp : Application(), ImageLoaderFactory {
    private var appImageLoader: ImageLoader? = null
    /**
     * Starts as true until onCreate works out the real value; onTerminate reads it so the engine
     * is closed only in the main process.
     */
    private var primaryProcess: Boolean = true
    lateinit var streamPlaybackEngine: StreamPlaybackEngine
        private set
    lateinit var stremioClient: StremioClient
        private set
    lateinit var libraryManager: LibraryManager
        private set
    lateinit var accountManager: AccountManager
        private set
    lateinit var proEntitlements: ProEntitlementManager
        private set
    lateinit var offlineDownloads: OfflineDownloadManager
        private set
    lateinit var seriesDownloadBatcher: SeriesDownloadBatcher
        private set
    lateinit var librarySyncClient: LibrarySyncClient
        private set
    lateinit var castPlayback: CastPlaybackController
        private set
    /**
     * True only once onCreate has reached the cast step in the main process; callers should check
     * it first, because reading castPlayback before that throws.
     */
    val hasCastPlayback: Boolean get() = ::castPlayback.isInitialized

    /**
     * Holds at most one link, so offering a new link before the last one is consumed replaces the
     * old one.
     */
    private val _pendingDeepLink = MutableStateFlow<CinemizeDeepLink?>(null)
    val pendingDeepLink: StateFlow<CinemizeDeepLink?> = _pendingDeepLink.asStateFlow()

    private val _openCastPlayer = MutableStateFlow(false)
    val openCastPlayer: StateFlow<Boolean> = _openCastPlayer.asStateFlow()

    fun requestOpenCastPlayer() { _openCastPlayer.value = true }
    fun consumeOpenCastPlayer() { _openCastPlayer.value = false }

    fun offerDeepLink(link: CinemizeDeepLink?) {
        _pendingDeepLink.value = link
    }

    /**
     * Hands back the current link and clears it, so each link is delivered once; it returns null
     * when nothing is pending.
     */
    fun consumeDeepLink(): CinemizeDeepLink? = _pendingDeepLink.value.also { _pendingDeepLink.value = null }

    override fun onCreate() {
        super.onCreate()
        CrashLogger.install(this)
        primaryProcess = isPrimaryProcess()
        // Returning here skips all service construction and both scheduler syncs, so they run only
        // in the process named after the package.
        if (!primaryProcess) {
            CrashLogger.log("Secondary process started name=${currentProcessName()} pid=${Process.myPid()}")
            return
        }
        CrashLogger.log("Cinemize application started")

        CrashLogger.log("Creating StreamPlaybackEngine")
        streamPlaybackEngine = StreamPlaybackEngine(this)

        CrashLogger.log("Creating StremioClient")
        stremioClient = StremioClient(this)

        CrashLogger.log("Creating LibraryManager")
        libraryManager = LibraryManager(this)

        CrashLogger.log("Creating AccountManager")
        accountManager = AccountManager(this)

        CrashLogger.log("Creating ProEntitlementManager")
        proEntitlements = ProEntitlementManager(this)

        CrashLogger.log("Creating OfflineDownloadManager")
        offlineDownloads = OfflineDownloadManager(this)

        CrashLogger.log("Creating SeriesDownloadBatcher")
        seriesDownloadBatcher = SeriesDownloadBatcher(this)

        CrashLogger.log("Creating LibrarySyncClient")
        librarySyncClient = LibrarySyncClient(this)

        CrashLogger.log("Creating CastPlaybackController")
        // The controller is bound to this application right after it is constructed, before the
        // schedulers are synced.
        castPlayback = CastPlaybackController().also { it.bind(this) }

        CrashLogger.log("Starting MonitoringScheduler")
        MonitoringScheduler.sync(this)

        CrashLogger.log("Starting SocialNotificationScheduler")
        SocialNotificationScheduler.sync(this)

        CrashLogger.log("Application initialization completed")
    }

    private fun isPrimaryProcess(): Boolean {
        // An unknown or blank name counts as primary, so services still start; a name such as
        // "<package>:worker" differs from packageName and counts as secondary.
        val processName = currentProcessName() ?: return true
        return processName.isBlank() || processName == packageName
    }

    /**
     * API 28 and later ask the platform directly; older versions look for this pid among the
     * running app processes, and no match or any exception gives null.
     */
    private fun currentProcessName(): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Application.getProcessName()
    } else runCatching {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = Process.myPid()
        activityManager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }.getOrNull()

    /**
     * The first call builds the loader and caches it in appImageLoader, and later calls return
     * that same instance. The memory cache may use 4% of available memory, and the disk cache is
     * capped at 120 × 1024 × 1024 = 125,829,120 bytes. RGB_565 stores 2 bytes per pixel rather
     * than ARGB_8888's 4 and drops alpha.
     */
    override fun newImageLoader(): ImageLoader {
        appImageLoader?.let { return it }
        return ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.04).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(120 * 1024 * 1024L)
                    .build()
            }
            .bitmapConfig(Bitmap.Config.RGB_565)
            .allowHardware(true)
            .crossfade(false)
            .build()
            .also { appImageLoader = it }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Clears the image memory cache when the UI is hidden or at any level from
        // RUNNING_MODERATE upward.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN || level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            appImageLoader?.memoryCache?.clear()
        }
        // At RUNNING_LOW and above it also asks for garbage collection; runCatching keeps a failed
        // clear from skipping the gc call.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            runCatching { appImageLoader?.memoryCache?.clear() }
            System.gc()
        }
    }

    override fun onLowMemory() {
        appImageLoader?.memoryCache?.clear()
        super.onLowMemory()
    }

    override fun onTerminate() {
        // The engine exists only if onCreate got past the process check, so the isInitialized test
        // avoids an uninitialized-property exception.
        if (primaryProcess && ::streamPlaybackEngine.isInitialized) streamPlaybackEngine.close()
        appImageLoader?.shutdown()
        super.onTerminate()
    }
}
