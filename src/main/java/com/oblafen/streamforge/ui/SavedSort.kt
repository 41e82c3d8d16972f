/*
 * Eight orderings for saved items: date, watch state, name, type, episodes.
 */
package com.oblafen.streamforge.ui

internal enum class SavedSort { RECENTLY_ADDED, LAST_WATCHED, UNWATCHED_FIRST, NAME_AZ, NAME_ZA, MOVIES_FIRST, SERIES_FIRST, NEW_EPISODES }
