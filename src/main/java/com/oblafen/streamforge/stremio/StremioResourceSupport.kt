/*
 * Describes one resource an add-on serves and checks whether a request falls within it.
 */
package com.oblafen.streamforge.stremio

data class StremioResourceSupport(
    val name: String,
    val types: Set<String> = emptySet(),
    val idPrefixes: Set<String> = emptySet()
) {
    fun supports(resource: String, type: String, id: String): Boolean {
        if (name != resource) return false
        // An empty types or prefix set places no limit.
        if (types.isNotEmpty() && type !in types) return false
        if (idPrefixes.isNotEmpty()) return idPrefixes.any { id.startsWith(it) }
        return true
    }
}
