/*
 * Pure decisions for Cast session handling, each computed only from the flags the caller passes
 * in.
 */
package com.oblafen.streamforge.cast

object CastSessionPolicy {
    fun restoreNowPlaying(
        receiverTitle: String?,
        receiverArtwork: String?,
        savedTitle: String?,
        savedArtwork: String?,
    ): Pair<String?, String?> {
        // Blank values count as missing: the receiver title wins, then the saved title, then an
        // empty string, so the title is never null.
        val title = receiverTitle?.takeIf { it.isNotBlank() }
            ?: savedTitle?.takeIf { it.isNotBlank() }
            ?: ""
        // Artwork has no final default and stays null when both inputs are null or blank.
        val artwork = receiverArtwork?.takeIf { it.isNotBlank() }
            ?: savedArtwork?.takeIf { it.isNotBlank() }
        return title to artwork
    }

    /** A Cast Play command is phone intent only while connected to stable media. */
    fun shouldHonorPlayCommand(
        connected: Boolean,
        stopping: Boolean,
        mediaLoaded: Boolean,
    ): Boolean =
        connected && !stopping && mediaLoaded

    fun shouldKeepNotification(connected: Boolean, stopping: Boolean): Boolean =
        connected && !stopping

    /**
     * Same condition as shouldKeepNotification: true only while connected and not stopping.
     */
    fun shouldStopReceiverWhenNotificationEnds(connected: Boolean, stopping: Boolean): Boolean =
        connected && !stopping

    fun shouldRestoreMiniBar(
        sessionExists: Boolean,
        hasMediaSession: Boolean,
        stopping: Boolean,
    ): Boolean = sessionExists && hasMediaSession && !stopping
}
