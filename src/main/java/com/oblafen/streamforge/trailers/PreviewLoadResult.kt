/*
 * Holds the loaded preview videos together with an optional error message.
 */
package com.oblafen.streamforge.trailers

internal data class PreviewLoadResult(
    val videos: List<PreviewVideo>,
    val error: String? = null,
)
