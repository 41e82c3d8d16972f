/*
 * breaks ties of the wrapped comparator by ascending episode number.
 */
package com.oblafen.streamforge.stremio

class StremioVideoThenEpisodeComparator(
    private val baseComparator: Comparator<StremioVideo>
) : Comparator<StremioVideo> {
    override fun compare(o1: StremioVideo, o2: StremioVideo): Int {
        val baseResult = baseComparator.compare(o1, o2)
        return if (baseResult == 0) {
            // a missing episode counts as 0, so it sorts before episode 1.
            compareValues(o1.episode ?: 0, o2.episode ?: 0)
        } else {
            baseResult
        }
    }
}
