/*
 * Records an action string with a local count, a server count and a version string.
 */
package com.oblafen.streamforge.social

data class SocialSnapshotSync(
    val action: String,
    val localCount: Int,
    val serverCount: Int,
    val version: String
)
