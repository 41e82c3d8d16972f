// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaTrack): one track of the loaded media.
package com.google.android.gms.cast

class MediaTrack private constructor(
    val id: Long,
    val type: Int,
    val contentId: String?,
    val contentType: String?,
    val subtype: Int,
    val name: String?,
    val language: String?,
) {
    /**
     * Any type is taken here; the public builder throws IllegalArgumentException for a type
     * outside its TYPE constants.
     */
    class Builder(private val id: Long, private val type: Int) {
        private var contentId: String? = null
        private var contentType: String? = null
        private var subtype = SUBTYPE_UNKNOWN
        private var name: String? = null
        private var language: String? = null

        fun setContentId(value: String?) = apply { contentId = value }
        fun setContentType(value: String?) = apply { contentType = value }
        fun setSubtype(value: Int) = apply { subtype = value }
        fun setName(value: String?) = apply { name = value }
        fun setLanguage(value: String?) = apply { language = value }
        fun build() = MediaTrack(id, type, contentId, contentType, subtype, name, language)
    }

    companion object {
        const val TYPE_TEXT = 1
        const val SUBTYPE_UNKNOWN = -1
        const val SUBTYPE_SUBTITLES = 1
    }
}
