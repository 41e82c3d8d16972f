/*
 * Keeps a timestamped activity log and a single last-crash report in app-private files, with small
 * state in shared preferences, and hands both out for display or upload. install must run first:
 * it stores the application context, loads the two toggles into state flows, clears state left by
 * an older build, turns an unseen process death of the previous run into a crash report, and
 * chains a default uncaught-exception handler that writes a report before passing control on.
 * Until install has set the context, log only reaches Logcat and most other entry points return
 * early or report nothing. Text handed out passes through redact, and a stored hash lets callers
 * show each report once.
 */
package com.oblafen.streamforge

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CrashLogger {
    private const val TAG = "CinemizeDebug"
    /**
     * Name of the preferences file that holds every key below.
     */
    private const val PREFS = "streamforge_crash_state"
    private const val LOG_FILE = "streamforge_debug.log"
    private const val CRASH_FILE = "streamforge_last_crash.txt"
    /**
     * Holds the hashCode of the redacted report last marked seen; removing it makes the current
     * report count as unseen.
     */
    private const val SEEN_HASH = "seen_crash_hash"
    /**
     * Label and start time written by markSensitiveOperation; a label still present at the next
     * launch means the process ended before clearSensitiveOperation ran.
     */
    private const val SENSITIVE_OP = "sensitive_operation"
    private const val SENSITIVE_OP_AT = "sensitive_operation_at"
    /**
     * Timestamp of the newest exit record already handled; newestRelevantExit only considers
     * records after it.
     */
    private const val LAST_EXIT_INFO_TS = "last_exit_info_ts"
    /**
     * Build code of the last launch, compared with the hard-coded 485 to detect an upgrade.
     */
    private const val LAST_VERSION_CODE = "last_version_code"
    private const val DIAGNOSTIC_MODE = "admin_diagnostic_mode"
    private const val AUTO_UPLOAD_DIAGNOSTICS = "auto_upload_diagnostics"
    /**
     * Caps on the log file, applied to its length in bytes by trimLogFile; diagnostic mode raises
     * the cap fivefold.
     */
    private const val MAX_LOG_CHARS = 80_000
    private const val MAX_LOG_CHARS_DIAGNOSTIC = 400_000
    /**
     * Tail lengths copied into reports; each is smaller than the matching file cap, so a report
     * carries only the newest part of the log.
     */
    private const val REPORT_LOG_CHARS = 40_000
    private const val REPORT_LOG_CHARS_DIAGNOSTIC = 120_000

    /**
     * Null until install; most entry points check it to decide whether the logger is ready.
     */
    private var appContext: Context? = null
    /**
     * Makes install a one-time call; later calls return at once.
     */
    private var installed = false
    private var lifecycleCallbacksRegistered = false

    /**
     * Starts false and is loaded from preferences in install; collectors see each change made by
     * setDiagnosticModeEnabled.
     */
    private val _diagnosticModeEnabled = MutableStateFlow(false)
    val diagnosticModeEnabled: StateFlow<Boolean> = _diagnosticModeEnabled.asStateFlow()

    /**
     * Defaults to true, matching the preference default read in install.
     */
    private val _autoUploadDiagnosticsEnabled = MutableStateFlow(true)
    val autoUploadDiagnosticsEnabled: StateFlow<Boolean> =
        _autoUploadDiagnosticsEnabled.asStateFlow()

    /**
     * The order of the steps below matters, because each step reads state that an earlier step may
     * have cleared or changed.
     */
    fun install(context: Context) {
        synchronized(this) {
            if (installed) return

            appContext = context.applicationContext
            installed = true
            _diagnosticModeEnabled.value = prefs().getBoolean(DIAGNOSTIC_MODE, false)
            _autoUploadDiagnosticsEnabled.value =
                prefs().getBoolean(AUTO_UPLOAD_DIAGNOSTICS, true)

            // Clear anything left over by a previous build first, before reading the log
            // tail or capturing any exit, so a stale entry can't be mistaken for a new one.
            val resetForUpdate = clearStaleCrashAfterUpdate()

            // Drop any *stored* diagnostic that the classifier now knows is not a crash
            // so it can't keep reappearing as a fake "crash" dialog.
            discardIgnorableStoredReport()

            // The tail is read before the old log may be deleted further down, so a report built
            // from the previous run's exit still carries that run's activity.
            val logTailBeforeExit = readLogTail(reportLogChars())
            // Only the main process reports exits as crashes.
            if (!isSecondaryProcess()) {
                if (resetForUpdate) {
                    // First launch of a new build: don't treat any historical exit as a
                    // fresh crash. Just remember where to start looking from.
                    prefs()
                        .edit()
                        .remove(SENSITIVE_OP)
                        .remove(SENSITIVE_OP_AT)
                        .commit()
                    rememberNewestExitTimestamp()
                    Log.d(TAG, "Skipping exit-as-crash capture after version change")
                } else {
                    capturePreviousExit(logTailBeforeExit)
                }
            }

            // The log is dropped after an upgrade or when it already holds more than half its cap
            // (over 40,000 bytes normally), so the session starts small; the tail captured above
            // is not affected.
            if (resetForUpdate || logFile().length() > maxLogChars() / 2) {
                runCatching { logFile().delete() }
            }

            // The handler already installed is kept and called last, so the platform's normal
            // crash handling still runs after the report is written.
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching {
                    // Wrapped in runCatching so a failure while logging or writing cannot stop the
                    // chained handler call below.
                    log(
                        "UNCAUGHT EXCEPTION on thread \"${thread.name}\": " +
                            "${throwable.javaClass.name}: ${throwable.message}"
                    )
                    // Overwrites any earlier report. Removing the seen hash makes
                    // shouldShowCrashReport return true for it, and commit writes synchronously
                    // while the process is still alive.
                    crashFile().writeText(buildCrashReport(thread, throwable))
                    prefs()
                        .edit()
                        .remove(SEEN_HASH)
                        .remove(SENSITIVE_OP)
                        .remove(SENSITIVE_OP_AT)
                        .commit()
                }
                // Outside runCatching, so it runs even when writing the report failed.
                previousHandler?.uncaughtException(thread, throwable)
            }

            registerActivityLifecycleLogging()
            // Written after the handler is installed; when the log was just deleted, this header
            // becomes its first line.
            log(
                "Logger installed. Cinemize 1.0.485 (485), " +
                    "Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT}, " +
                    "${Build.MANUFACTURER} ${Build.MODEL}" +
                    if (isDiagnosticModeEnabled()) " [diagnostic mode ON]" else ""
            )
        }
    }

    /**
     * Requires install, so it reads false before the preference has been loaded.
     */
    fun isDiagnosticModeEnabled(): Boolean =
        appContext != null && _diagnosticModeEnabled.value

    fun setDiagnosticModeEnabled(enabled: Boolean) {
        synchronized(this) {
            if (appContext == null) return
            // Returns on no change, so repeated calls neither write nor log twice.
            if (_diagnosticModeEnabled.value == enabled) return
            // The preference is committed before the flow changes, so a collector that reacts to
            // the flow finds the stored value already matching.
            prefs().edit().putBoolean(DIAGNOSTIC_MODE, enabled).commit()
            _diagnosticModeEnabled.value = enabled
            log(if (enabled) "Admin diagnostic mode ENABLED" else "Admin diagnostic mode DISABLED")
            if (enabled) {
                // Only reached when enabling, after the flow is set, because activity drops
                // messages while diagnostic mode is off.
                activity("diag", "Full activity logging is now recording every screen and major action")
            }
        }
    }

    fun isAutoUploadDiagnosticsEnabled(): Boolean =
        appContext != null && _autoUploadDiagnosticsEnabled.value

    fun setAutoUploadDiagnosticsEnabled(enabled: Boolean) {
        synchronized(this) {
            if (appContext == null) return
            // Same no-change guard as the diagnostic toggle; the order of write, flow update and
            // log is also the same.
            if (_autoUploadDiagnosticsEnabled.value == enabled) return
            prefs().edit().putBoolean(AUTO_UPLOAD_DIAGNOSTICS, enabled).commit()
            _autoUploadDiagnosticsEnabled.value = enabled
            log(
                if (enabled) "Automatic diagnostic upload ENABLED"
                else "Automatic diagnostic upload DISABLED"
            )
        }
    }

    /**
     * Records a high-level user/app action in the log, only when admin diagnostic mode
     * is enabled. [category] is a short tag; a blank one is logged as "app".
     */
    fun activity(category: String, message: String) {
        synchronized(this) {
            if (!isDiagnosticModeEnabled()) return
            // For example, "  ui " is logged as "[ui]", and "   " is logged as "[app]".
            val tag = category.trim().ifBlank { "app" }
            log("[$tag] $message")
        }
    }

    /**
     * Marks the start of work whose unexpected end should be reported at the next launch; the
     * label and time persist until clearSensitiveOperation or until install consumes them.
     */
    fun markSensitiveOperation(label: String) {
        synchronized(this) {
            if (appContext == null) return
            // commit makes the marker durable before the work starts, so it survives a death right
            // after this call.
            prefs()
                .edit()
                .putString(SENSITIVE_OP, label)
                .putLong(SENSITIVE_OP_AT, System.currentTimeMillis())
                .commit()
            log("Sensitive operation started: $label")
        }
    }

    fun clearSensitiveOperation() {
        synchronized(this) {
            if (appContext == null) return
            // Read first only so the cleared label can be logged; nothing is logged when no label
            // was pending.
            val pending = prefs().getString(SENSITIVE_OP, null)
            prefs()
                .edit()
                .remove(SENSITIVE_OP)
                .remove(SENSITIVE_OP_AT)
                .commit()
            if (!pending.isNullOrBlank()) log("Sensitive operation cleared: $pending")
        }
    }

    /**
     * Shares the object's monitor with the synchronized blocks above. Before install the message
     * only reaches Logcat.
     */
    @Synchronized
    fun log(message: String) {
        if (appContext == null) {
            Log.d(TAG, message)
            return
        }
        val line = "${timestamp()}  $message\n"
        Log.d(TAG, message)
        // Each line is appended and fsynced so it survives a hard kill right after; failures are
        // swallowed, so logging never throws.
        runCatching {
            val file = logFile()
            FileOutputStream(file, true).use { output ->
                output.write(line.toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            // Trimming after every append keeps the file within maxLogChars.
            trimLogFile(file)
        }
    }

    fun hasCrashReport(): Boolean =
        appContext != null && crashFile().exists() && crashFile().length() > 0L

    /**
     * True only when a report exists, the classifier treats it as a real crash, and its hash
     * differs from the stored one; a missing key reads as 0, so a new report counts as unseen
     * unless its hash is 0.
     */
    fun shouldShowCrashReport(): Boolean {
        val report = crashReport() ?: return false
        // Never surface stored non-crash diagnostics as a crash.
        if (ProcessExitClassifier.isIgnorableStoredReport(report)) {
            // A stored non-crash report is deleted here as a side effect of the check.
            clearCrashReport()
            return false
        }
        return prefs().getInt(SEEN_HASH, 0) != report.hashCode()
    }

    fun markCrashReportSeen() {
        val report = crashReport() ?: return
        // Stores the hash of the redacted text, the same form that shouldShowCrashReport compares.
        prefs().edit().putInt(SEEN_HASH, report.hashCode()).commit()
    }

    /**
     * Null before install, when the file is missing or empty, or when reading fails.
     */
    fun crashReport(): String? =
        if (!hasCrashReport()) null else runCatching { redact(crashFile().readText()) }.getOrNull()

    /** Deletes the stored report when the classifier finds it is not a real crash; true then. */
    private fun discardIgnorableStoredReport(): Boolean {
        if (!hasCrashReport()) return false
        // The classifier is given the file contents as stored, without redaction.
        val report = runCatching { crashFile().readText() }.getOrNull() ?: return false
        if (!ProcessExitClassifier.isIgnorableStoredReport(report)) return false
        runCatching { crashFile().delete() }
        return true
    }

    /**
     * Also works before install: the crash and activity sections then fall back to their
     * placeholder text.
     */
    fun diagnosticReport(): String {
        val crash = crashReport()
        val activity = readLogTail(reportLogChars())
        val pendingOp =
            appContext?.let { prefs().getString(SENSITIVE_OP, null) }
        return buildString {
            appendLine("CINEMIZE DIAGNOSTIC REPORT")
            appendLine("Generated: ${timestamp()}")
            appendLine("App: Cinemize 1.0.485 (485)")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine("Admin diagnostic mode: ${if (isDiagnosticModeEnabled()) "ON" else "OFF"}")
            if (!pendingOp.isNullOrBlank()) {
                appendLine("In-progress sensitive op: $pendingOp")
            }
            appendLine()
            if (!crash.isNullOrBlank()) {
                appendLine("===== LAST CRASH =====")
                appendLine(crash)
                appendLine()
            } else {
                appendLine("===== LAST CRASH =====")
                appendLine("None stored on this install.")
                appendLine()
            }
            appendLine("===== RECENT ACTIVITY (newest session tail) =====")
            append(activity.ifBlank { "No activity log was recorded." })
        }.let(::redact)
    }

    /**
     * The default tail size follows diagnostic mode: 40,000 normally, 120,000 when on.
     */
    fun activityLogTail(maxChars: Int = reportLogChars()): String =
        redact(readLogTail(maxChars))

    fun hasActivityLog(): Boolean =
        appContext != null && logFile().exists() && logFile().length() > 0L

    fun clearCrashReport() {
        if (appContext == null) return
        runCatching { crashFile().delete() }
        // The seen hash goes with the file, so the next report starts out unseen.
        prefs().edit().remove(SEEN_HASH).apply()
    }

    /**
     * Clears the stored activity log without touching the last crash report.
     */
    fun clearActivityLog() {
        if (appContext == null) return
        runCatching { logFile().delete() }
        // This line then begins the new log file.
        log("Activity log cleared")
    }

    /**
     * On Android 11+ the OS exit history records deaths the Java uncaught-exception
     * handler misses (native crashes, ANRs, kills). On older devices the
     * sensitive-operation marker is the fallback to know something died unexpectedly.
     */
    private fun capturePreviousExit(priorLogTail: String) {
        // If Java-side crash handling already produced a report, never overwrite it
        // with a process-exit report for the same death.
        if (hasCrashReport() && !discardIgnorableStoredReport()) {
            // The Java-side report is kept, and the marker is dropped because that report already
            // covers the death.
            prefs().edit().remove(SENSITIVE_OP).remove(SENSITIVE_OP_AT).commit()
            // Until the report is seen, the exits logged so far include its own death.
            if (!prefs().contains(SEEN_HASH)) rememberNewestExitTimestamp()
            return
        }
        // Read before any branch clears them, so they can be copied into the report.
        val pendingOp = prefs().getString(SENSITIVE_OP, null)
        val pendingOpAt = prefs().getLong(SENSITIVE_OP_AT, 0)
        // Null below Android 11, or when no record newer than the stored timestamp qualifies.
        val exit = newestRelevantExit()
        if (exit != null) {
            val reason = exitKind(exit)
            val packageName = appContext!!.packageName
            // Exits the classifier doesn't treat as crashes are only logged and marked seen.
            if (!ProcessExitClassifier.shouldRecordAsCrash(exitSnapshot(exit), packageName)) {
                Log.d(
                    TAG,
                    "Ignoring non-crash process exit: $reason reason=${exit.reason} " +
                        "importance=${exit.importance} status=${exit.status} " +
                        "desc=${exit.description} pending=$pendingOp"
                )
                prefs().edit().remove(SENSITIVE_OP).remove(SENSITIVE_OP_AT).commit()
                // The timestamp is stored so this record is not picked again on the next launch.
                rememberExitTimestamp(exit.timestamp)
                return
            }
            val report = buildString {
                appendLine("CINEMIZE CRASH")
                appendLine("Time: ${timestamp()}")
                appendLine("App: Cinemize 1.0.485 (485)")
                appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                appendLine()
                appendLine("Detected by Android process-exit history: $reason")
                appendLine("Exit reason code: ${exit.reason}")
                appendLine("Exit process: ${exit.processName ?: "(unknown)"}")
                appendLine("Exit description: ${exit.description ?: "(none)"}")
                appendLine("Exit timestamp ms: ${exit.timestamp}")
                appendLine("Importance: ${exit.importance}")
                appendLine("Status: ${exit.status}")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Wrapped so a failure reading these values only loses these two lines.
                    runCatching {
                        appendLine("RSS bytes: ${exit.rss}")
                        appendLine("PSS bytes: ${exit.pss}")
                    }
                }
                if (!pendingOp.isNullOrBlank()) {
                    appendLine("Sensitive operation in progress: $pendingOp")
                    if (pendingOpAt > 0) appendLine("Sensitive operation since ms: $pendingOpAt")
                }
                appendLine()
                appendLine("===== ACTIVITY BEFORE EXIT =====")
                append(priorLogTail.ifBlank { "No activity log was recorded." })
            }
            // Overwrites any earlier report; clearing the seen hash makes it due to be shown.
            crashFile().writeText(report)
            prefs()
                .edit()
                .remove(SEEN_HASH)
                .remove(SENSITIVE_OP)
                .remove(SENSITIVE_OP_AT)
                .commit()
            // Moves the watermark so the same exit is not reported twice.
            rememberExitTimestamp(exit.timestamp)
            return
        }

        // Below Android 11 there is no exit history, so a marker left by the last run is the only
        // sign of an unclean death.
        if (!pendingOp.isNullOrBlank() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val report = buildString {
                appendLine("CINEMIZE CRASH")
                appendLine("Time: ${timestamp()}")
                appendLine("App: Cinemize 1.0.485 (485)")
                appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                appendLine()
                appendLine("Unclean exit while \"$pendingOp\" was in progress. No Java exception was caught and Android did not expose an exit reason. This usually means a native crash (torrent engine or video player) or the process was killed.")
                if (pendingOpAt > 0) appendLine("Sensitive operation since ms: $pendingOpAt")
                appendLine()
                appendLine("===== ACTIVITY BEFORE EXIT =====")
                append(priorLogTail.ifBlank { "No activity log was recorded." })
            }
            crashFile().writeText(report)
            prefs()
                .edit()
                .remove(SEEN_HASH)
                .remove(SENSITIVE_OP)
                .remove(SENSITIVE_OP_AT)
                .commit()
            Log.d(TAG, "Recorded unclean-exit diagnostic for: $pendingOp")
        } else if (!pendingOp.isNullOrBlank()) {
            // Android 11+ exit history found nothing relevant, so the marker is treated
            // as stale rather than as a crash.
            Log.d(TAG, "Clearing leftover sensitive op without a crash exit: $pendingOp")
            prefs().edit().remove(SENSITIVE_OP).remove(SENSITIVE_OP_AT).commit()
        }
    }

    /** Snapshot of the fields the crash classifier inspects, mapped from an [ApplicationExitInfo]. */
    private fun exitSnapshot(exit: ApplicationExitInfo): ProcessExitClassifier.ExitSnapshot =
        ProcessExitClassifier.ExitSnapshot(
            exit.reason,
            exit.description,
            exit.processName,
            exit.importance,
            exit.status,
        )

    /**
     * Returns the most relevant not-yet-seen exit record of this app's processes (the main
     * process or a "package:" sub-process), skipping records the classifier marks as
     * isolated noise. The lowest [reasonPriority] wins, with the newest as tiebreaker.
     */
    private fun newestRelevantExit(): ApplicationExitInfo? {
        // Exit history needs Android 11 (API 30).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            // This return leaves the whole function with null.
            val am = appContext!!.getSystemService(ActivityManager::class.java) ?: return null
            // Reads 0 when never set, so on first use every record counts as new.
            val lastSeen = prefs().getLong(LAST_EXIT_INFO_TS, 0L)
            val packageName = appContext!!.packageName
            // A null package asks for this app's own records, pid 0 for any of its processes, and
            // at most 20 records are returned.
            am.getHistoricalProcessExitReasons(null, 0, 20)
                .asSequence()
                .filter { it.timestamp > lastSeen }
                .filter { exit ->
                    val name = exit.processName.orEmpty()
                    // For package p, processes named p and p:remote pass, while pq and q:p do not.
                    name == packageName || name.startsWith("$packageName:")
                }
                .filterNot { ProcessExitClassifier.isIsolatedNoise(exitSnapshot(it)) }
                .minWithOrNull(
                    // Lowest priority value wins; the newest record breaks ties.
                    compareBy<ApplicationExitInfo> { reasonPriority(it.reason) }
                        .thenByDescending { it.timestamp }
                )
        }.getOrNull()
    }

    /**
     * Only moves forward, so an older record never rewinds the watermark.
     */
    private fun rememberExitTimestamp(timestamp: Long) {
        if (timestamp > prefs().getLong(LAST_EXIT_INFO_TS, 0L)) {
            prefs().edit().putLong(LAST_EXIT_INFO_TS, timestamp).commit()
        }
    }

    /** Marks every existing exit record as already-seen. */
    private fun rememberNewestExitTimestamp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Without exit history, the current time becomes the watermark.
            prefs().edit().putLong(LAST_EXIT_INFO_TS, System.currentTimeMillis()).commit()
            return
        }
        runCatching {
            // This return leaves the whole function without storing anything.
            val am = appContext!!.getSystemService(ActivityManager::class.java) ?: return
            val newest = am.getHistoricalProcessExitReasons(null, 0, 20)
                .maxOfOrNull { it.timestamp }
            // With no records at all, the current time is stored instead.
            rememberExitTimestamp(newest ?: System.currentTimeMillis())
        }
    }

    /**
     * Label used in logs and reports; an unlisted reason code n shows as "OTHER (n)".
     */
    private fun exitKind(info: ApplicationExitInfo): String = when (info.reason) {
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE CRASH"
        ApplicationExitInfo.REASON_CRASH -> "JAVA CRASH"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW MEMORY"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT SELF"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER REQUESTED"
        else -> "OTHER (${info.reason})"
    }

    /**
     * Lower values sort first in newestRelevantExit. Crashes and ANRs outrank kills, unlisted
     * reasons sit at 50 between resource kills and REASON_OTHER, and self-requested or
     * user-requested exits come last.
     */
    private fun reasonPriority(reason: Int): Int = when (reason) {
        ApplicationExitInfo.REASON_CRASH_NATIVE -> 0
        ApplicationExitInfo.REASON_CRASH -> 1
        ApplicationExitInfo.REASON_ANR -> 2
        ApplicationExitInfo.REASON_SIGNALED -> 3
        ApplicationExitInfo.REASON_LOW_MEMORY -> 4
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> 5
        ApplicationExitInfo.REASON_OTHER -> 80
        ApplicationExitInfo.REASON_EXIT_SELF,
        ApplicationExitInfo.REASON_USER_REQUESTED -> 90
        else -> 50
    }

    /**
     * True in a sub-process whose name differs from the package; an unknown name counts as the
     * main process.
     */
    private fun isSecondaryProcess(): Boolean {
        val name = currentProcessName() ?: return false
        return name != appContext!!.packageName
    }

    @Suppress("DEPRECATION")
    private fun currentProcessName(): String? =
        when {
            // Application.getProcessName exists from Android 9; older versions search the running
            // processes for this pid.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName()
            else -> runCatching {
                val am = appContext!!.getSystemService(ActivityManager::class.java) ?: return null
                val pid = android.os.Process.myPid()
                am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
            }.getOrNull()
        }

    /**
     * Detects a build change since the last launch and clears the stored crash report
     * and activity log. Returns true when this launch is the first one after a build
     * change, so callers can avoid replaying stale process-exit history.
     */
    private fun clearStaleCrashAfterUpdate(): Boolean {
        // -1 means no code was ever stored, which does not count as a change; for example, a
        // stored 484 gives true, while a stored 485 or -1 gives false.
        val stored = prefs().getInt(LAST_VERSION_CODE, -1)
        val changed = stored != -1 && stored != 485
        if (changed) {
            if (hasCrashReport()) {
                Log.d(
                    TAG,
                    "Clearing stale crash report from older build $stored " +
                        "(now running 485)"
                )
                clearCrashReport()
            }
            runCatching { logFile().delete() }
        }
        // Written on every launch, so only the next launch compares against this value.
        prefs().edit().putInt(LAST_VERSION_CODE, 485).apply()
        return changed
    }

    private fun registerActivityLifecycleLogging() {
        if (lifecycleCallbacksRegistered) return
        // Only an Application context can register callbacks; with any other context nothing is
        // registered and the flag stays false.
        val app = appContext as? Application ?: return
        app.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                // Every callback goes through activity, so these lines are written only while
                // diagnostic mode is on, even though registration itself is unconditional.
                override fun onActivityCreated(host: Activity, savedInstanceState: Bundle?) {
                    activity("lifecycle", "${host.javaClass.simpleName} created" +
                        if (savedInstanceState != null) " (restored)" else "")
                }
                override fun onActivityStarted(host: Activity) {
                    activity("lifecycle", "${host.javaClass.simpleName} started")
                }
                override fun onActivityResumed(host: Activity) {
                    activity("lifecycle", "${host.javaClass.simpleName} resumed")
                }
                override fun onActivityPaused(host: Activity) {
                    activity("lifecycle", "${host.javaClass.simpleName} paused")
                }
                override fun onActivityStopped(host: Activity) {
                    activity("lifecycle", "${host.javaClass.simpleName} stopped")
                }
                override fun onActivityDestroyed(host: Activity) {
                    activity("lifecycle", "${host.javaClass.simpleName} destroyed")
                }
                // Save-state events are not logged.
                override fun onActivitySaveInstanceState(host: Activity, outState: Bundle) = Unit
            }
        )
        lifecycleCallbacksRegistered = true
    }

    private fun maxLogChars(): Int = when {
        isDiagnosticModeEnabled() -> MAX_LOG_CHARS_DIAGNOSTIC
        else -> MAX_LOG_CHARS
    }

    private fun reportLogChars(): Int = when {
        isDiagnosticModeEnabled() -> REPORT_LOG_CHARS_DIAGNOSTIC
        else -> REPORT_LOG_CHARS
    }

    /**
     * Keeps about the newest max bytes by copying them to the front of the same file.
     */
    private fun trimLogFile(file: File) {
        val max = maxLogChars()
        // The file's length in bytes is compared with the cap.
        if (file.length() <= max) return
        val keep = max.toLong()
        runCatching {
            RandomAccessFile(file, "rw").use { raf ->
                val length = raf.length()
                val start = (length - keep).coerceAtLeast(0L)
                raf.seek(start)
                // Skips the rest of the partial first line so the kept text starts at a line
                // boundary; for example, length 80,050 with cap 80,000 gives start 50, and reading
                // then continues past the next newline.
                if (start > 0) {
                    while (raf.filePointer < raf.length()) {
                        val value = raf.read()
                        if (value < 0 || value == '\n'.code) break
                    }
                }
                val bytes = ByteArray((raf.length() - raf.filePointer).toInt().coerceAtLeast(0))
                raf.readFully(bytes)
                raf.seek(0)
                raf.write(bytes)
                // Cuts off the stale bytes left beyond the copied block.
                raf.setLength(bytes.size.toLong())
            }
        }
    }

    private fun readLogTail(maxChars: Int): String {
        if (appContext == null) return ""
        val file = logFile()
        if (!file.exists() || file.length() <= 0L) return ""
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val length = raf.length()
                // Same cut as trimLogFile, but read-only; with maxChars 40,000 and a 100,000-byte
                // file, reading begins at byte 60,000.
                val start = (length - maxChars).coerceAtLeast(0L)
                raf.seek(start)
                // Moving to just after a newline also keeps multi-byte UTF-8 characters whole,
                // because a newline byte never occurs inside one.
                if (start > 0L) {
                    while (raf.filePointer < length) {
                        val value = raf.read()
                        if (value < 0 || value == '\n'.code) break
                    }
                }
                val bytes = ByteArray(
                    ((length - raf.filePointer).toInt()).coerceAtLeast(0)
                )
                raf.readFully(bytes)
                bytes.toString(Charsets.UTF_8)
            }
        }.getOrDefault("")
    }

    private fun redact(value: String): String =
        value
            .replace(
                Regex("""(?i)(authorization|bearer|api[_-]?key|token|password)(\s*[:=]\s*)([^\s,;]+)"""),
                "$1$2[REDACTED]"
            )
            .replace(Regex("""(?i)(https?://[^\s?]+)\?[^\s]+""")) { "${it.groupValues[1]}?[REDACTED]" }

    /**
     * Runs inside the uncaught-exception handler, so the log tail it reads already includes the
     * UNCAUGHT EXCEPTION line written just before.
     */
    private fun buildCrashReport(thread: Thread, throwable: Throwable): String =
        buildString {
            appendLine("CINEMIZE CRASH")
            appendLine("Time: ${timestamp()}")
            appendLine("App: Cinemize 1.0.485 (485)")
            appendLine("Thread: ${thread.name}")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine()
            // printStackTrace into a StringWriter captures the full trace, including any causes.
            appendLine(StringWriter().also { writer ->
                throwable.printStackTrace(PrintWriter(writer))
            }.toString())
            appendLine()
            appendLine("===== ACTIVITY BEFORE CRASH =====")
            append(readLogTail(reportLogChars()).ifBlank { "No activity log was recorded." })
        }

    /**
     * Throws before install, so callers check appContext first.
     */
    private fun prefs(): SharedPreferences =
        appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both files live in the app's private files directory.
     */
    private fun logFile() = File(appContext!!.filesDir, LOG_FILE)
    private fun crashFile() = File(appContext!!.filesDir, CRASH_FILE)

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
}
