/*
 * Decides whether a recorded process exit, or the text of a stored report about one, should count
 * as a real crash. shouldRecordAsCrash runs a chain of exclusion checks (user action, package
 * update, isolated or webview process, background or cached kill, secondary process) before
 * falling back to isHardCrash. isIgnorableStoredReport applies the same crash rules to report
 * text, pulling the exit label, signal status and reason code out with regexes. All checks are
 * stateless and read only an ExitSnapshot or a string.
 */
package com.oblafen.streamforge

object ProcessExitClassifier {

    /**
     * Reason codes are compared against ExitSnapshot.reason and against the number parsed from a
     * report's "Exit reason code:" line.
     */
    const val REASON_UNKNOWN = 0
    const val REASON_EXIT_SELF = 1
    const val REASON_SIGNALED = 2
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH = 4
    const val REASON_CRASH_NATIVE = 5
    const val REASON_ANR = 6
    const val REASON_INITIALIZATION_FAILURE = 7
    const val REASON_PERMISSION_CHANGE = 8
    const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    const val REASON_USER_REQUESTED = 10
    const val REASON_USER_STOPPED = 11
    const val REASON_DEPENDENCY_DIED = 12
    const val REASON_OTHER = 13
    const val REASON_FREEZER = 14
    const val REASON_PACKAGE_STATE_CHANGE = 15
    const val REASON_PACKAGE_UPDATED = 16

    /**
     * Signal numbers are compared against ExitSnapshot.status when the reason is REASON_SIGNALED.
     */
    const val SIGILL = 4
    const val SIGTRAP = 5
    const val SIGABRT = 6
    const val SIGBUS = 7
    const val SIGFPE = 8
    const val SIGKILL = 9
    const val SIGSEGV = 11
    const val SIGSYS = 31
    /**
     * Importance values at or above this threshold are treated as cached or background processes.
     */
    const val IMPORTANCE_CACHED = 400

    /**
     * A signaled exit counts only when its status is a fatal signal, so status 11 gives true while
     * status 9 gives false.
     */
    fun isHardCrash(exit: ExitSnapshot): Boolean = when (exit.reason) {
        REASON_CRASH,
        REASON_CRASH_NATIVE,
        REASON_ANR,
        REASON_INITIALIZATION_FAILURE -> true
        REASON_SIGNALED -> isFatalCrashSignal(exit.status)
        else -> false
    }

    /**
     * Exclusions run first and each returns false even for a hard crash, so a native crash at
     * importance 400 is not recorded.
     */
    fun shouldRecordAsCrash(exit: ExitSnapshot, packageName: String): Boolean {
        if (isUserInitiated(exit.reason)) return false
        if (isPackageReplace(exit)) return false
        if (isIsolatedNoise(exit)) return false
        if (isBackgroundOrCachedKill(exit)) return false
        if (isSecondaryProcess(exit.processName, packageName) && !isHardCrash(exit)) return false
        return isHardCrash(exit)
    }

    /**
     * A SIGKILL is treated as a system kill here rather than a crash. A null description becomes
     * empty, so only the code checks can match.
     */
    fun isBackgroundOrCachedKill(exit: ExitSnapshot): Boolean {
        if (exit.importance >= IMPORTANCE_CACHED) return true
        if (exit.reason == REASON_OTHER) return true
        if (exit.reason == REASON_LOW_MEMORY) return true
        if (exit.reason == REASON_FREEZER) return true
        if (exit.reason == REASON_DEPENDENCY_DIED) return true
        if (exit.reason == REASON_EXCESSIVE_RESOURCE_USAGE) return true
        if (exit.reason == REASON_SIGNALED && exit.status == SIGKILL) return true

        // The text is lowercased, so the keyword matches ignore case.
        val description = exit.description.orEmpty().lowercase()
        return "empty" in description ||
            "cached" in description ||
            "lmk" in description ||
            "remove task" in description ||
            "too many cached" in description
    }

    fun isPackageReplace(exit: ExitSnapshot): Boolean {
        if (exit.reason == REASON_PACKAGE_UPDATED || exit.reason == REASON_PACKAGE_STATE_CHANGE) return true

        val description = exit.description.orEmpty().lowercase()
        if ("package update" in description || "package replaced" in description ||
            "pkg update" in description || "install package" in description ||
            "packageinstall" in description || "session_commit" in description
        ) return true
        // The looser keyword checks apply only to REASON_OTHER, so a crash whose text mentions
        // "package install" is not filtered out here.
        if (exit.reason == REASON_OTHER) {
            if ("package" in description && ("update" in description || "install" in description)) return true
            if ("com.android.packageinstaller" in description || "packageinstaller" in description) return true
            if ("installd" in description) return true
        }
        return false
    }

    fun isIsolatedNoise(exit: ExitSnapshot): Boolean {
        val description = exit.description.orEmpty().lowercase()
        if ("isolated not needed" in description) return true
        val processName = exit.processName.orEmpty()
        if (processName.contains("sandboxed_process", ignoreCase = true)) return true
        if (processName.contains(":webview", ignoreCase = true)) return true
        return false
    }

    /**
     * A null or blank process name is treated as the main process, not a secondary one.
     */
    fun isSecondaryProcess(processName: String?, packageName: String): Boolean {
        val name = processName.orEmpty()
        return name.isNotBlank() && name != packageName
    }

    /**
     * Checks run in a fixed order and the first match decides. For example, a "SIGNALED" label
     * with "Status: 6" is kept, while a missing status or "Status: 9" makes it ignorable.
     */
    fun isIgnorableStoredReport(report: String): Boolean {
        val content = report.trim()
        if (content.isEmpty()) return true

        fun extract(pattern: String): String? =
            Regex(pattern).find(content)?.groupValues?.getOrNull(1)?.trim()

        // Reports carrying a real exception trace are never ignorable
        if (content.contains("UNCAUGHT EXCEPTION", ignoreCase = true)) return false
        // "at " is a plain substring test, not a check for a real stack frame line.
        if (content.contains("java.lang.", ignoreCase = true) && content.contains("at ")) return false

        val detected = extract("""Detected by Android process-exit history:\s*(.+)""").orEmpty()
        if (detected.startsWith("NATIVE CRASH") || detected.startsWith("JAVA CRASH")) return false
        if (detected.startsWith("ANR")) return false
        if (detected.startsWith("SIGNALED")) {
            val status = extract("""Status:\s*(-?\d+)""")?.toIntOrNull()
            if (status != null && isFatalCrashSignal(status)) return false
            return true
        }
        // Any other non-empty label, such as a low-memory kill, makes the report ignorable.
        if (detected.isNotEmpty()) return true

        if (content.contains("Unclean exit while", ignoreCase = true)) return true

        // With only a reason code, code 3 is ignorable and code 4 is kept. With no code at all,
        // the report is kept.
        val exitReason = extract("""Exit reason code:\s*(\d+)""")?.toIntOrNull()
        if (exitReason != null && !isHardCrash(ExitSnapshot(reason = exitReason))) return true

        return false
    }

    fun isFatalCrashSignal(status: Int): Boolean = when (status) {
        SIGILL, SIGTRAP, SIGABRT, SIGBUS, SIGFPE, SIGSEGV, SIGSYS -> true
        else -> false
    }

    fun isUserInitiated(reason: Int): Boolean =
        reason == REASON_USER_REQUESTED || reason == REASON_USER_STOPPED || reason == REASON_EXIT_SELF

    /**
     * The defaults let a snapshot be built from a reason alone, as isIgnorableStoredReport does,
     * with importance 0 staying below the cached threshold.
     */
    data class ExitSnapshot(
        val reason: Int,
        val description: String? = null,
        val processName: String? = null,
        val importance: Int = 0,
        val status: Int = 0,
    )
}
