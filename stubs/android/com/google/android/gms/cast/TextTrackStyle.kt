// Stand-in for Google Play services Cast (com.google.android.gms.cast.TextTrackStyle): how the receiver draws text tracks.
package com.google.android.gms.cast

/**
 * Set values are read back only through toString here; the public class has getters for each.
 */
class TextTrackStyle {
    private var fontScale = 1.0f
    private var foregroundColor = 0
    private var backgroundColor = 0
    private var edgeType = EDGE_TYPE_NONE
    private var edgeColor = 0
    private var fontGenericFamily = FONT_FAMILY_SANS_SERIF

    fun setFontScale(value: Float) { fontScale = value }
    fun setForegroundColor(value: Int) { foregroundColor = value }
    fun setBackgroundColor(value: Int) { backgroundColor = value }
    fun setEdgeType(value: Int) { edgeType = value }
    fun setEdgeColor(value: Int) { edgeColor = value }
    fun setFontGenericFamily(value: Int) { fontGenericFamily = value }

    override fun toString() =
        "TextTrackStyle(fontScale=$fontScale, foregroundColor=$foregroundColor, " +
            "backgroundColor=$backgroundColor, edgeType=$edgeType, edgeColor=$edgeColor, " +
            "fontGenericFamily=$fontGenericFamily)"

    companion object {
        const val EDGE_TYPE_NONE = 0
        const val EDGE_TYPE_DROP_SHADOW = 4
        const val FONT_FAMILY_SANS_SERIF = 0
    }
}
