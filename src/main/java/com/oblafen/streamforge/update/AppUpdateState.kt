/*
 * Immutable update-checker state whose derived flags compare the latest release with the running
 * version.
 */
package com.oblafen.streamforge.update

import android.net.Uri

data class AppUpdateState(
    /** Defaults on. */
    val automaticChecksEnabled: Boolean = true,
    val currentVersionCode: Long = 485L,
    val currentVersionName: String = "1.0.485",
    val checking: Boolean = false,
    val latest: AppUpdateInfo? = null,
    val downloading: Boolean = false,
    val downloadProgress: Int? = null,
    val downloadedUri: Uri? = null,
    val lastCheckedAt: Long? = null,
    val dismissedVersionCode: Long? = null,
    val installPermissionRequired: Boolean = false,
    val error: String? = null
) {
    /**
     * True only when a release is known with a higher code, e.g. 486 > 485.
     */
    val updateAvailable: Boolean
        get() = latest?.versionCode?.let { it > currentVersionCode } ?: false

    /**
     * Current 485 with minimum 490 makes the update required, not optional.
     */
    val required: Boolean
        get() = updateAvailable && currentVersionCode < (latest?.minimumSupportedVersionCode ?: Long.MIN_VALUE)

    /**
     * Required updates always prompt; dismissing 486 hides it until 487 appears.
     */
    val shouldPrompt: Boolean
        get() = updateAvailable && (required || dismissedVersionCode != latest?.versionCode)
}
