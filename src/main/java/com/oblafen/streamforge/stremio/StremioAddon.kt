package com.oblafen.streamforge.stremio

/**
 * A resolved addon: parsed manifest plus its manifest and base URLs.
 */
data class StremioAddon(
    val id: String,
    val name: String,
    val description: String?,
    val logo: String?,
    val manifestUrl: String,
    val baseUrl: String,
    val resources: List<StremioResourceSupport>,
    val types: Set<String>,
    val idPrefixes: Set<String>,
    val catalogs: List<StremioCatalog>,
    val paused: Boolean = false,
) {
    /** True when this addon can serve [resource] for the given content. */
    fun supports(resource: String, type: String, itemId: String): Boolean {
        val candidates = resources.filter { it.name == resource }
        // An addon that does not list [resource] never supports it, whatever its types or
        // prefixes.
        if (candidates.isEmpty()) return false
        return candidates.any { support ->
            val typeOk = support.types.isEmpty() || support.types.contains(type)
            // Resource-level prefixes replace the addon-level set rather than adding to it, and an
            // empty resource type list accepts every type.
            val prefixes = if (support.idPrefixes.isNotEmpty()) support.idPrefixes else idPrefixes
            // No declared prefixes -> accept anything.
            val idOk = prefixes.isEmpty() || prefixes.any { itemId.startsWith(it) }
            typeOk && idOk
        }
    }
}
