// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaMetadata): media type, string fields and images.
package com.google.android.gms.cast

import com.google.android.gms.common.images.WebImage

class MediaMetadata(val mediaType: Int) {
    private val strings = HashMap<String, String>()
    private val imageList = ArrayList<WebImage>()
    val images: List<WebImage> get() = imageList

    /**
     * Any key goes here; the public class rejects predefined non-string keys.
     */
    fun putString(key: String, value: String) {
        strings[key] = value
    }

    fun getString(key: String): String? = strings[key]

    fun addImage(image: WebImage) {
        imageList.add(image)
    }

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
    }
}
