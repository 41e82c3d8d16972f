// Stand-in for Google Play services Cast (com.google.android.gms.cast.CastMediaControlIntent): the default media receiver's application id.
package com.google.android.gms.cast

object CastMediaControlIntent {
    const val DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845"
}
