/*
 * Holds one immutable snapshot of sign-in status, local profiles, saved title lists, playback,
 * subtitle, download and sort preferences, and per-title tracking flags. Every field has a
 * default, so a bare constructor call gives a signed-out, empty library with English subtitles, 1x
 * speed and 10-second double-tap seeks.
 */
package com.oblafen.streamforge.library

/**
 * As a data class it gets value-based equals, hashCode and copy, so a change means copying with
 * the altered fields, and two states compare equal only when every field matches. Sorts, filters
 * and bingeMode are plain strings such as "ALL" or "SEEDERS", so any string is accepted here
 * without checking. The ratings and count maps and the id sets are keyed by String, and nothing
 * here ties those keys to the title lists.
 */
data class LibraryState(
    val signedIn: Boolean = false,
    val accountName: String? = null,
    val profiles: List<LocalProfile> = emptyList(),
    val activeProfileId: String? = null,
    val favorites: List<SavedTitle> = emptyList(),
    val history: List<SavedTitle> = emptyList(),
    val liked: List<SavedTitle> = emptyList(),
    val dismissedRecommendations: List<SavedTitle> = emptyList(),
    val libraryTombstones: List<LibraryTombstone> = emptyList(),
    val preferredSubtitleLanguages: List<String> = listOf("English"),
    val preferredResolutionFilter: String = "ALL",
    val preferredStreamSort: String = "RESOLUTION",
    val preferredScraperFilter: String = "ALL",
    val preferredSavedSort: String = "RECENTLY_ADDED",
    val preferredSavedTypeFilter: String = "ALL",
    val preferredDownloadResolution: String = "1080",
    val preferredDownloadPreferRd: Boolean = true,
    val preferredDownloadSort: String = "SEEDERS",
    val doubleTapSeekSeconds: Int = 10,
    val nextEpisodePromptSeconds: Int = 60,
    val bingeMode: String = "ASK",
    val playbackSpeed: Float = 1f,
    val subtitleScale: Float = 1f,
    val subtitleColor: String = "#FFFFFF",
    val subtitleBackground: Boolean = false,
    val collections: List<TitleCollection> = emptyList(),
    val ratings: Map<String, Int> = emptyMap(),
    val watchedTokens: Set<String> = emptySet(),
    val newEpisodeIds: Set<String> = emptySet(),
    val newEpisodeCounts: Map<String, Int> = emptyMap(),
    val rdAvailableIds: Set<String> = emptySet(),
    val episodeTrackingEnabled: Boolean = true,
    val episodeNotificationsEnabled: Boolean = true,
    val rdAlertsEnabled: Boolean = true,
    val rdNotificationsEnabled: Boolean = true
)
