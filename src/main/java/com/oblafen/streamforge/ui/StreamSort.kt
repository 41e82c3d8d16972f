/*
 * Four stream orderings, including by resolution, seeders and file size.
 */
package com.oblafen.streamforge.ui

internal enum class StreamSort { RD_FIRST, RESOLUTION, SEEDERS, SIZE }
