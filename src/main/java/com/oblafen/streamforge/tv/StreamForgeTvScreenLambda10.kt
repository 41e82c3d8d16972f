/*
 * Holds twenty-three values captured from a screen and acts as a LazyListScope builder: when a
 * lazy list calls it with its scope, it passes every captured value, in declaration order,
 * followed by that scope, to streamForgeTvScreenLambda1.
 */
package com.oblafen.streamforge.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.stremio.StremioMetaItem
import com.oblafen.streamforge.stremio.StremioStream
import com.oblafen.streamforge.stremio.StremioVideo

/**
 * Plain lists and flags are fixed at construction, so a changed list needs a new instance; only
 * the MutableState, MutableIntState and FocusRequester members carry later updates through to the
 * callee.
 */
class StreamForgeTvScreenLambda10(val isSeries: Boolean,
    val seasons: List<StremioVideo>,
    val video: StremioVideo?,
    val item: StremioMetaItem?,
    val episodes: List<StremioVideo>,
    val hasPlayback: Boolean,
    val streams: List<StremioStream>,
    val onPlay: () -> Unit?,
    val libraryManager: LibraryManager?,
    val isSaved: Boolean,
    val savedState: MutableState<List<SavedTitle>>,
    val recentItems: List<SavedTitle>,
    val continueItems: List<SavedTitle>,
    val libraryState: LibraryState?,
    val focusedIndex: MutableIntState,
    val onSelectSeason: (Any) -> Unit?,
    val onFocusLost: () -> Unit,
    val focusRequester: FocusRequester,
    val pendingFocus: MutableState<TvFocus>?,
    val pendingSearch: MutableState<String>,
    val title: String?,
    val subtitle: String,
    val onOpen: (StremioMetaItem) -> Unit?) : Function1<LazyListScope, Unit> {
    /**
     * Taking the scope as a plain parameter lets this object stand wherever a LazyListScope.() ->
     * Unit content lambda is expected, since Kotlin treats that type as (LazyListScope) -> Unit.
     */
    override fun invoke(p1: LazyListScope) {
        // seasons and episodes are both List<StremioVideo> and recentItems and continueItems are
        // both List<SavedTitle>, so swapping either pair here would still compile and silently
        // hand one list in the other's place.
        streamForgeTvScreenLambda1(isSeries, seasons, video, item, episodes, hasPlayback, streams, onPlay, libraryManager, isSaved, savedState, recentItems, continueItems, libraryState, focusedIndex, onSelectSeason, onFocusLost, focusRequester, pendingFocus, pendingSearch, title, subtitle, onOpen, p1)
    }


}
