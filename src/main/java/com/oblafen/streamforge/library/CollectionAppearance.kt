package com.oblafen.streamforge.library

/**
 * Persisted colorIndex values point into this list, and the hash fallback takes a modulo of its
 * size. Reordering, removing or adding entries changes the shown colors.
 */
val COLLECTION_SWATCH_ARGB: IntArray = intArrayOf(
    0xFF4FC3F7.toInt(), // light blue
    0xFFFFB74D.toInt(), // orange
    0xFF81C784.toInt(), // green
    0xFFCE93D8.toInt(), // purple
    0xFFFF8A65.toInt(), // deep orange
    0xFF4DB6AC.toInt(), // teal
    0xFFF06292.toInt(), // pink
    0xFFAED581.toInt(), // light green
    0xFF7986CB.toInt(), // indigo
    0xFFFFD54F.toInt(), // amber
)

/** Deterministic mapping used when a collection does not have an explicit persisted color. */
fun collectionSwatchIndex(collectionId: String): Int =
    (collectionId.fold(0) { acc, ch -> acc * 31 + ch.code} and Int.MAX_VALUE) % COLLECTION_SWATCH_ARGB.size

/** Clamp/fallback rule for persisted values coming from synced state. */
fun resolvedCollectionSwatchIndex(collectionId: String, colorIndex: Int? = null): Int {
    // A synced index that is out of range (for example 12 with ten swatches, or -1) falls back to
    // the hash instead of throwing.
    val idx = colorIndex ?: return collectionSwatchIndex(collectionId)
    return idx.takeIf { it in COLLECTION_SWATCH_ARGB.indices } ?: collectionSwatchIndex(collectionId)
}

/** Stable display color: explicit index first, deterministic hash fallback otherwise. */
fun collectionSwatchArgb(collectionId: String, colorIndex: Int? = null): Int =
    COLLECTION_SWATCH_ARGB[resolvedCollectionSwatchIndex(collectionId, colorIndex)]

/** Collections associated with one content item (reverse lookup for Library UI affordances). */
fun LibraryState.collectionsFor(type: String, id: String): List<TitleCollection> {
    // Item keys are matched as "type:id", so type "a" and id "1" give "a:1".
    val key = "$type:$id"
    return collections.filter { key in it.itemKeys }
}
