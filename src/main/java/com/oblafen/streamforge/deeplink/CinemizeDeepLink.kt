/*
 * Describes a parsed link target: a title with optional season and episode, or a collection.
 */
package com.oblafen.streamforge.deeplink

data class CinemizeDeepLink(
    val kind: Kind,
    val mediaType: String? = null,
    val mediaId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val collectionId: String? = null,
) {
    enum class Kind {
        TITLE,
        COLLECTION,
    }
}
