package com.oblafen.streamforge.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import com.oblafen.streamforge.library.SavedTitle
import com.oblafen.streamforge.playback.StreamPlaybackEngine
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.stremio.StremioBrowserState
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.stremio.StremioStream

// Placeholder: the My Stuff page comes with its own issue.
@Composable
internal fun MyStuffPage(
    modifier: Modifier,
    state: StremioBrowserState,
    stremio: StremioClient,
    libraryState: LibraryState,
    library: LibraryManager,
    resetKey: Int,
    isSignedIn: Boolean,
    socialClient: SocialClient,
    open: (StremioStream) -> Unit,
    onResumeItem: (SavedTitle) -> Unit,
    openDetails: (SavedTitle) -> Unit,
    onPlayEpisode: (SavedTitle) -> Unit,
) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("My Stuff") }
}

// Placeholder: resuming a saved title comes with My Stuff's own issue.
internal fun resumeSavedTitle(
    context: Context,
    library: LibraryManager,
    playback: StreamPlaybackEngine,
    pending: MutableState<StremioStream?>,
    playingItem: MutableState<SavedTitle?>,
    artwork: MutableState<String?>,
    resumePositionMs: MutableLongState,
    playerOpen: MutableState<Boolean>,
): (SavedTitle) -> Unit = {}
