/*
 * Marks whether a preview video is an upcoming title or a recommendation.
 */
package com.oblafen.streamforge.trailers

internal enum class PreviewKind {
    COMING_SOON,
    RECOMMENDED,
}
