/*
 * Captures the data and state for a title's detail view and applies them to a LazyListScope. That
 * data includes the item and its details, similar titles, cast, genres, streams and trailers,
 * together with library, ratings, season and episode selection, and menu and search flags. Each
 * invocation forwards all thirty-one fields in declaration order, with the scope last, to
 * streamForgeScreenContent218. The MutableState and MutableIntState holders are shared with the
 * rest of the screen, so updates made by the callee are visible to other readers of those holders.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.community.CommunityRatingsClient
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioMetaDetails
import com.oblafen.streamforge.stremio.StremioMetaItem
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

/**
 * isInLibrary and selectedIndex are plain values frozen at construction, while isFavorite,
 * selectedSeason and the other holders stay live. castMembers, streams and trailers are untyped
 * List<*>, and selectedEpisode and ratings hold Any?, so the callee decides how to interpret their
 * contents. scope and ratingScope are separate fields and may be different CoroutineScopes.
 */
class StreamForgeScreenLambda218(
    val browserState: StremioBrowserState,
    val item: StremioMetaItem,
    val details: StremioMetaDetails,
    val similarTitles: List<StremioMetaItem>,
    val castMembers: List<*>,
    val genres: List<String>,
    val libraryManager: LibraryManager,
    val libraryState: LibraryState,
    val stremioClient: StremioClient,
    val selectedSeason: MutableState<Int?>,
    val selectedEpisode: MutableState<Any?>,
    val app: StreamForgeApp,
    val scope: CoroutineScope,
    val isInLibrary: Boolean,
    val isFavorite: MutableState<Boolean>,
    val showRatings: MutableState<Boolean>,
    val streams: List<*>,
    val selectedIndex: Int?,
    val ratingScope: CoroutineScope,
    val ratings: MutableState<Any?>,
    val ratingsLoading: MutableState<Boolean>,
    val communityRatingsClient: CommunityRatingsClient,
    val trailers: List<*>,
    val scrollIndex: MutableIntState,
    val isRefreshing: MutableState<Boolean>,
    val showDetails: MutableState<Boolean>,
    val showSearch: MutableState<Boolean>,
    val query: MutableState<String>,
    val errorMessage: MutableState<String?>,
    val showMenu: MutableState<Boolean>,
    val onPlay: Function1<String, Unit>
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope): Unit {
        // With thirty-one positional arguments, the order here must match the callee exactly.
        // Reordering two fields of the same type, such as two MutableState<Boolean>, would still
        // compile but silently swap their meaning.
        return streamForgeScreenContent218(
            browserState,
            item,
            details,
            similarTitles,
            castMembers,
            genres,
            libraryManager,
            libraryState,
            stremioClient,
            selectedSeason,
            selectedEpisode,
            app,
            scope,
            isInLibrary,
            isFavorite,
            showRatings,
            streams,
            selectedIndex,
            ratingScope,
            ratings,
            ratingsLoading,
            communityRatingsClient,
            trailers,
            scrollIndex,
            isRefreshing,
            showDetails,
            showSearch,
            query,
            errorMessage,
            showMenu,
            onPlay,
            p1
        )
    }
}
