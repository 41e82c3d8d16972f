/*
 * Describes one catalog as an immutable triple of type, id and name.
 */
package com.oblafen.streamforge.stremio

data class StremioCatalog(
    val type: String,
    val id: String,
    val name: String,
)
