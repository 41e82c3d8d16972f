/*
 * Describes one release: version, minimum supported version, download URL, optional checksum,
 * notes.
 */
package com.oblafen.streamforge.update

data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val minimumSupportedVersionCode: Long,
    val apkUrl: String,
    val sha256: String?,
    val releaseNotes: List<String>,
    val publishedAt: String?
)
