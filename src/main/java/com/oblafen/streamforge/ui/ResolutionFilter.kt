/*
 * Five resolution filter options: ALL plus four named quality levels.
 */
package com.oblafen.streamforge.ui

internal enum class ResolutionFilter { ALL, FOUR_K, FULL_HD, HD, SD }
