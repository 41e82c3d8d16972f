/*
 * Checks a remote manifest for a newer build, downloads its APK into the cache, verifies the
 * SHA-256, and hands the file to the system installer, reporting every step through one StateFlow.
 * A check runs fetchLatestUpdate and parseUpdate. It then either reuses a previously verified file
 * through restoreSavedDownload or wipes leftovers with clearSavedDownload. A download runs
 * downloadToFile, then verifyDownloadedApk, then produces a FileProvider URI, and installUpdate
 * launches that URI. The _state flow, the preferences recording which version and file were
 * downloaded, the updates cache folder and downloadJob are shared across these paths. Call
 * downloadUpdate after a check has set latest, installUpdate after downloadedUri is set, and close
 * when finished.
 */
package com.oblafen.streamforge.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.oblafen.streamforge.auth.SecureTokenStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class AppUpdateManager(
    context: Context,
    private val updateChannel: String = "stable",
) {
    private val appContext = context.applicationContext
    /**
     * The "tv" channel uses its own preferences file, so its automatic-check flag and saved
     * download are tracked apart from other channels.
     */
    private val prefs = appContext.getSharedPreferences(
        if (updateChannel == "tv") {
            "streamforge_app_updates_tv"
        } else {
            "streamforge_app_updates"
        },
        Context.MODE_PRIVATE
    )
    private val tokenStore = SecureTokenStore(appContext)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; once close() cancels
     * the scope, later launches do not run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Kept so a check can tell whether a download is running and so close() can cancel it.
     */
    private var downloadJob: Job? = null
    /**
     * Only the automatic-check flag is read at construction; a saved download is restored only
     * after a successful check.
     */
    private val _state = MutableStateFlow(
        AppUpdateState(
            automaticChecksEnabled = prefs.getBoolean(KEY_AUTOMATIC_CHECKS, true),
        )
    )
    val state: StateFlow<AppUpdateState> = _state.asStateFlow()

    /**
     * The preference is written asynchronously with apply, while state changes at once, so
     * observers see the new value before the write lands.
     */
    fun setAutomaticChecksEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTOMATIC_CHECKS, enabled).apply()
        _state.value = _state.value.copy(automaticChecksEnabled = enabled)
    }

    /**
     * forcePrompt true clears dismissedVersionCode so the prompt shows again; false keeps an
     * earlier dismissal.
     */
    fun checkForUpdates(forcePrompt: Boolean = true) {
        if (_state.value.checking) return
        scope.launch {
            _state.value = _state.value.copy(
                checking = true,
                error = null,
            )
            fetchLatestUpdate()
                .onSuccess { latest ->
                    val applicable = latest?.takeIf { it.versionCode > _state.value.currentVersionCode }
                    _state.value = _state.value.copy(
                        checking = false,
                        latest = applicable,
                        lastCheckedAt = System.currentTimeMillis(),
                        dismissedVersionCode = if (forcePrompt) null else _state.value.dismissedVersionCode,
                        installPermissionRequired = false,
                        error = null,
                    )
                    if (downloadJob?.isActive == true) {
                        // A running download keeps its partial file and progress.
                    } else if (applicable == null) {
                        // With no newer release, any leftover APK or partial file is deleted and
                        // the saved record cleared.
                        clearSavedDownload()
                    } else {
                        // A finished download is reused only if it is for this exact version and
                        // still passes the checksum.
                        restoreSavedDownload(applicable)
                    }
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        checking = false,
                        lastCheckedAt = System.currentTimeMillis(),
                        error = error.message ?: "Unable to check for updates",
                    )
                }
        }
    }

    /**
     * Required releases and running downloads cannot be dismissed; otherwise the version is
     * remembered until a forced check clears it.
     */
    fun dismissPrompt() {
        val latest = _state.value.latest ?: return
        if (_state.value.required || _state.value.downloading) return
        _state.value = _state.value.copy(dismissedVersionCode = latest.versionCode)
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * Does nothing when no release is known, a download is running, or a verified file is already
     * available.
     */
    fun downloadUpdate() {
        val release = _state.value.latest ?: return
        if (_state.value.downloading || _state.value.downloadedUri != null) return

        downloadJob?.cancel()
        downloadJob = scope.launch {
            val updateDir = File(appContext.cacheDir, UPDATES_DIRECTORY)
            val fileName = "Cinemize-${release.versionName.safeFilePart()}.apk"
            val output = File(updateDir, fileName)
            val temporary = File(updateDir, "$fileName.part")
            try {
                // Only an https scheme passes; require throws IllegalArgumentException, which the
                // general catch below turns into the error message.
                val downloadScheme = Uri.parse(release.apkUrl).scheme
                require(downloadScheme.equals("https", ignoreCase = true)) {
                    "The update server returned an unsafe download address"
                }
                val token = tokenStore.load()
                    ?: error("Sign in to Cinemize before downloading an update")
                // Earlier APK and part files and the saved record are removed first, so the folder
                // holds only this download.
                clearSavedDownload()
                if (!updateDir.exists() && !updateDir.mkdirs()) {
                    error("Cinemize could not create the update folder")
                }
                output.delete()
                temporary.delete()

                _state.value = _state.value.copy(
                    downloading = true,
                    downloadProgress = 0,
                    downloadedUri = null,
                    installPermissionRequired = false,
                    error = null,
                )
                downloadToFile(release, token, temporary)
                verifyDownloadedApk(temporary, release.sha256)
                // renameTo can return false; copying and deleting the partial file is the fallback
                // so output still ends up with the verified bytes.
                if (!temporary.renameTo(output)) {
                    temporary.copyTo(output, overwrite = true)
                    temporary.delete()
                }
                val uri = output.updateContentUri()
                // The record is written only after verification, so restoreSavedDownload only ever
                // sees a path that passed the checksum.
                prefs.edit()
                    .putLong(KEY_DOWNLOAD_VERSION, release.versionCode)
                    .putString(KEY_DOWNLOAD_FILE, output.absolutePath)
                    .apply()
                _state.value = _state.value.copy(
                    downloading = false,
                    downloadProgress = 100,
                    downloadedUri = uri,
                    error = null,
                )
            } catch (cancelled: CancellationException) {
                // Cancellation deletes just the partial file and rethrows so the coroutine still
                // ends as cancelled.
                temporary.delete()
                throw cancelled
            } catch (error: Throwable) {
                // Any other failure, including a checksum mismatch or short download, removes both
                // files and the saved record so a bad APK is never offered.
                temporary.delete()
                output.delete()
                prefs.edit()
                    .remove(KEY_DOWNLOAD_VERSION)
                    .remove(KEY_DOWNLOAD_FILE)
                    .apply()
                _state.value = _state.value.copy(
                    downloading = false,
                    downloadProgress = null,
                    downloadedUri = null,
                    error = error.message ?: "The update could not be downloaded",
                )
            }
        }
    }

    /**
     * Without the install-unknown-apps permission it opens this package's settings page and
     * returns; the caller must invoke it again after the user grants it.
     */
    fun installUpdate(activity: Activity) {
        val uri = _state.value.downloadedUri ?: return
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            _state.value = _state.value.copy(
                installPermissionRequired = true,
                error = null,
            )
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${appContext.packageName}")
                )
            )
            return
        }

        _state.value = _state.value.copy(
            installPermissionRequired = false,
            error = null,
        )
        // The read-grant flag lets the installer open the content URI of the cached file; NEW_TASK
        // starts it in its own task.
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A launch exception, such as no handler for the intent, becomes an error message instead
        // of escaping.
        runCatching { activity.startActivity(install) }
            .onFailure { error ->
                _state.value = _state.value.copy(
                    error = "Android could not open the downloaded update",
                )
            }
    }

    /**
     * Cancelling the scope also stops a running check; the manager cannot start new work
     * afterwards.
     */
    fun close() {
        downloadJob?.cancel()
        scope.cancel()
    }

    /**
     * Succeeds with null when the manifest says no update is available; failures wrap a missing
     * token, network, HTTP and JSON errors.
     */
    private suspend fun fetchLatestUpdate(): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) {
        runCatching {
            val token = tokenStore.load()
                ?: error("Sign in to Cinemize before checking for updates")
            val channelQuery = if (updateChannel == "tv") "&channel=tv" else ""
            val url = URL("$UPDATE_MANIFEST_URL?currentVersionCode=485$channelQuery")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "Cinemize/1.0.485 (485)")
            }
            try {
                val status = connection.responseCode
                val raw = connection.responseText(status)
                // A non-2xx status becomes an exception carrying the server's error text or a
                // status-specific fallback.
                if (status !in 200..299) throw updateHttpError(status, raw, checking = true)
                val json = JSONObject(raw)
                // A missing "available" key counts as true, so a manifest without it is parsed as
                // a release.
                if (!json.optBoolean("available", true)) null else json.parseUpdate()
            } finally {
                connection.disconnect()
            }
        }
    }

    private suspend fun downloadToFile(
        release: AppUpdateInfo,
        token: String,
        temporary: File,
    ) = withContext(Dispatchers.IO) {
        val connection = (URL(release.apkUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", APK_MIME_TYPE)
            // Asking for uncompressed bytes keeps the byte count comparable to Content-Length in
            // the completeness check.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("User-Agent", "Cinemize/1.0.485 (485)")
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                val raw = connection.responseText(status)
                throw updateHttpError(status, raw, checking = false)
            }
            // An unknown (-1) or zero length gives null, which turns off percentage progress and
            // the size check.
            val expectedBytes = connection.contentLengthLong.takeIf { length -> length > 0L }
            var downloadedBytes = 0L
            var lastProgress = -1
            var lastProgressAt = 0L
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
            connection.inputStream.buffered().use { input ->
                temporary.outputStream().buffered().use { output ->
                    while (true) {
                        // Checked before each read so cancellation stops the transfer between
                        // chunks.
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        downloadedBytes += count
                        val now = System.currentTimeMillis()
                        // Progress stays below 100 until the download has been verified.
                        val progress = expectedBytes?.let { total ->
                            ((downloadedBytes * 100) / total).toInt().coerceIn(0, 99)
                        }
                        // Publishes at most once per 250 ms, but 99 is always sent; 5,000,000 of
                        // 10,000,000 bytes gives 50. With no known length, progress stays null.
                        if (progress != lastProgress && (now - lastProgressAt >= 250L || progress == 99)) {
                            lastProgress = progress ?: -1
                            lastProgressAt = now
                            _state.value = _state.value.copy(
                                downloading = true,
                                downloadProgress = progress,
                                error = null,
                            )
                        }
                    }
                    output.flush()
                }
            }
            // A response with no body is rejected even when the status was 2xx.
            if (downloadedBytes <= 0L) {
                throw IllegalStateException("The update server returned an empty APK")
            }
            // Fewer or more bytes than Content-Length means the transfer did not match what the
            // server announced.
            if (expectedBytes != null && downloadedBytes != expectedBytes) {
                throw IllegalStateException("The update download ended before the APK was complete")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun JSONObject.parseUpdate(): AppUpdateInfo {
        // A missing or non-positive versionCode, a blank versionName or a blank apkUrl rejects the
        // whole manifest.
        val versionCode = optLong("versionCode", 0L)
        val versionName = optString("versionName").trim()
        // Defaults to 1 and is never allowed below 1.
        val minimumSupportedVersionCode = optLong("minimumSupportedVersionCode", 1L)
            .coerceAtLeast(1L)
        val apkUrl = optString("apkUrl").trim()
        if (versionCode <= 0L || versionName.isBlank() || apkUrl.isBlank()) {
            throw IllegalArgumentException("The update server returned incomplete release information")
        }
        // sha256 is lowercased and kept only if it is exactly 64 hex digits, otherwise null, which
        // later fails verification; releaseNotes falls back to "changelog" when it is absent or
        // JSON null.
        return AppUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            minimumSupportedVersionCode = minimumSupportedVersionCode,
            apkUrl = apkUrl,
            sha256 = optString("sha256").trim().lowercase().takeIf { checksum ->
                checksum.matches(Regex("[0-9a-f]{64}"))
            },
            releaseNotes = opt("releaseNotes").takeUnless { value -> value == null || value == JSONObject.NULL }
                ?.parseReleaseNotes()
                ?: opt("changelog").parseReleaseNotes(),
            publishedAt = optString("publishedAt").trim().takeIf(String::isNotBlank),
        )
    }

    /**
     * Arrays keep their trimmed non-blank entries; a string is split into lines with one leading
     * dash removed, so "- Fix\n\n-Faster" gives ["Fix", "Faster"]; any other value gives an empty
     * list.
     */
    private fun Any?.parseReleaseNotes(): List<String> = when (this) {
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
            }
        }
        is String -> lines().mapNotNull { line ->
            line.trim().removePrefix("-").trim().takeIf(String::isNotBlank)
        }
        else -> emptyList()
    }

    private fun restoreSavedDownload(release: AppUpdateInfo) {
        val savedVersion = prefs.getLong(KEY_DOWNLOAD_VERSION, -1L)
        val savedFile = prefs.getString(KEY_DOWNLOAD_FILE, null)?.let(::File)
        // Version, existence and non-zero length must all hold; otherwise the record and files are
        // cleared.
        if (savedVersion == release.versionCode && savedFile?.exists() == true && savedFile.length() > 0L) {
            runCatching {
                verifyDownloadedApk(savedFile, release.sha256)
                savedFile.updateContentUri()
            }.onSuccess { uri ->
                _state.value = _state.value.copy(
                    downloading = false,
                    downloadProgress = 100,
                    downloadedUri = uri,
                    error = null,
                )
            }.onFailure {
                clearSavedDownload()
            }
        } else {
            clearSavedDownload()
        }
    }

    /**
     * A missing checksum fails just like a mismatch, so a release without sha256 can never reach
     * the installer.
     */
    private fun verifyDownloadedApk(file: File, expectedSha256: String?) {
        requireNotNull(expectedSha256) {
            "The update server did not provide a checksum for this release"
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
        // characters for the comparison.
        val actual = digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xFF)
        }
        if (!actual.equals(expectedSha256, ignoreCase = true)) {
            throw IllegalArgumentException("The downloaded update failed its security check")
        }
    }

    /**
     * getUriForFile throws IllegalArgumentException unless a FileProvider with this authority is
     * declared and its paths cover the updates cache folder.
     */
    private fun File.updateContentUri(): Uri = FileProvider.getUriForFile(
        appContext,
        "${appContext.packageName}.ota.files",
        this
    )

    private fun HttpURLConnection.responseText(status: Int): String {
        // errorStream can be null for some failures, which yields an empty string.
        val stream = if (status in 200..299) inputStream else errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    /**
     * Prefers a non-blank "error" field from a JSON body; an unparsable body falls back to the
     * status message, worded for checking or downloading.
     */
    private fun updateHttpError(
        status: Int,
        raw: String,
        checking: Boolean,
    ): IllegalStateException {
        val serverError = runCatching { JSONObject(raw).optString("error") }.getOrNull()
        val fallback = when (status) {
            401 -> "Your Cinemize session expired. Sign in again and retry."
            403 -> "The update server refused this download."
            404 -> if (checking) {
                "The update manifest was not found."
            } else {
                "The APK listed in the update manifest is missing from the server."
            }
            503 -> "App updates are not configured on the server."
            else -> if (checking) {
                "Update check failed (HTTP $status)"
            } else {
                "Update download failed (HTTP $status)"
            }
        }
        return IllegalStateException(serverError?.takeIf(String::isNotBlank) ?: fallback)
    }

    /**
     * Deletes the recorded file and every .apk or .part file in the updates folder, then resets
     * only the download fields; latest and error are left unchanged.
     */
    private fun clearSavedDownload() {
        prefs.getString(KEY_DOWNLOAD_FILE, null)?.let { saved -> File(saved).delete() }
        File(appContext.cacheDir, UPDATES_DIRECTORY)
            .listFiles()
            ?.filter { file -> file.extension == "apk" || file.name.endsWith(".part") }
            ?.forEach { file -> file.delete() }
        prefs.edit()
            .remove(KEY_DOWNLOAD_VERSION)
            .remove(KEY_DOWNLOAD_FILE)
            .apply()
        _state.value = _state.value.copy(
            downloading = false,
            downloadProgress = null,
            downloadedUri = null,
        )
    }

    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore, capped at 60 characters; "2.1 beta/3" becomes "2.1_beta_3".
     */
    private fun String.safeFilePart(): String =
        replace(Regex("[^A-Za-z0-9._-]"), "_").take(60)

    private companion object {
        const val PREFS_NAME = "streamforge_app_updates"
        const val KEY_AUTOMATIC_CHECKS = "automatic_checks"
        const val KEY_DOWNLOAD_VERSION = "download_version"
        const val KEY_DOWNLOAD_FILE = "download_file"
        const val UPDATES_DIRECTORY = "updates"
        const val UPDATE_MANIFEST_URL = "https://updates.example/updates/latest"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
