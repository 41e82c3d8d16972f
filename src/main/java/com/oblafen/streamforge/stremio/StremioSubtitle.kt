/*
 * Holds one subtitle track's id, language and url as an immutable value.
 */
package com.oblafen.streamforge.stremio

data class StremioSubtitle(
    val id: String,
    val language: String,
    val url: String,
)
