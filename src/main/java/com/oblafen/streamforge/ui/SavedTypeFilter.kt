/*
 * Narrows saved items to every type, movies only, or series only.
 */
package com.oblafen.streamforge.ui

internal enum class SavedTypeFilter { ALL, MOVIE, SERIES }
