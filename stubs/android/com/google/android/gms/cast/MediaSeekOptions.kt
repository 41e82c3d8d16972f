// Stand-in for Google Play services Cast (com.google.android.gms.cast.MediaSeekOptions): a seek request.
package com.google.android.gms.cast

/**
 * Only position and resume state; the public class also takes custom data.
 */
class MediaSeekOptions private constructor(val position: Long, val resumeState: Int) {
    class Builder {
        private var position = 0L
        private var resumeState = RESUME_STATE_UNCHANGED

        fun setPosition(value: Long) = apply { position = value }
        fun setResumeState(value: Int) = apply { resumeState = value }
        fun build() = MediaSeekOptions(position, resumeState)
    }

    companion object {
        const val RESUME_STATE_UNCHANGED = 0
    }
}
