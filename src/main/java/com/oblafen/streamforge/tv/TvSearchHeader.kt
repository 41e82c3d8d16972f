/*
 * Draws the TV search header: a title, a hint, a single-line query field, a Search button, a mic
 * button, a loading spinner and an optional voice error line. The caller owns the text state:
 * edits go out through onQueryChange and come back as query. Searches reach stremio.search only on
 * a button press or when the text becomes blank. The mic path checks RECORD_AUDIO, then launches
 * the speech recognizer through speechLauncher or asks for the permission through
 * permissionLauncher. The caller handles both results and reports problems back as voiceError, and
 * searchFocus lets it move remote focus into the field.
 */
package com.oblafen.streamforge.tv

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.oblafen.streamforge.stremio.StremioClient

@Composable
internal fun TvSearchHeader(
    query: String,
    isLoading: Boolean,
    voiceError: String?,
    searchFocus: FocusRequester,
    stremio: StremioClient,
    context: Context,
    speechLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onQueryChange: (String) -> Unit,
    onVoiceError: (String?) -> Unit,
) {
    // Starts speech recognition, asking for the microphone permission first if needed.
    fun startVoiceSearch() {
        // Clears any earlier voice error through the caller before each attempt, since the red
        // message at the bottom stays visible as long as voiceError is non-null.
        onVoiceError(null)
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The recognized text comes back through the caller's speechLauncher result callback;
            // nothing here reads it.
            speechLauncher.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                    )
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "Search StreamForge")
                },
            )
        } else {
            // Only requests the permission; a grant does not start recognition from here, so any
            // follow-up must come from permissionLauncher's callback or another mic press.
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = "Search",
            color = Color.White,
            fontSize = 32.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            text = "Type a title, or use the mic with your remote",
            color = TvMuted,
            fontSize = 16.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = query,
                onValueChange = { typedQuery ->
                    onQueryChange(typedQuery)
                    if (typedQuery.isBlank()) {
                        // Non-blank edits only update the query; each edit that leaves the field
                        // blank or whitespace-only runs a search with an empty string rather than
                        // the spaces.
                        stremio.search("")
                    }
                },
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFocus)
                    .background(TvPanel, RoundedCornerShape(12.dp))
                    .border(2.dp, Color(0xFF3A4558), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                decorationBox = { innerTextField ->
                    Box {
                        // Tests the query parameter, so whitespace-only text such as "  " still
                        // shows the placeholder beneath the spaces.
                        if (query.isBlank()) {
                            Text(
                                text = "Movies, shows, series...",
                                color = TvMuted,
                                fontSize = 20.sp,
                            )
                        }
                        // Must be called for the editable text and cursor to appear; it is drawn
                        // after the placeholder, so it sits on top in the Box.
                        innerTextField()
                    }
                },
            )
            Button(
                onClick = {
                    if (query.isNotBlank()) {
                        // Repeats the enabled check, so a blank query never reaches stremio.search
                        // from this button.
                        stremio.search(query)
                    }
                },
                enabled = query.isNotBlank(),
                colors = tvButtonColors(),
            ) { Text("Search") }
            // Tracks remote focus on the mic button only; each focus change recomposes the button
            // with a different background and border.
            var focused by remember { mutableStateOf(false) }
            IconButton(
                onClick = ::startVoiceSearch,
                modifier = Modifier
                    .onFocusChanged { focused = it.isFocused }
                    .background(tvFocusBackground(focused, false), RoundedCornerShape(12.dp))
                    .border(tvFocusBorder(focused), RoundedCornerShape(12.dp)),
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = Color.White,
                ),
            ) { Icon(Icons.Rounded.Mic, contentDescription = "Voice search") }
            // Shown at the end of the row while isLoading is true and takes no space otherwise.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                )
            }
        }
        if (voiceError != null) {
            Text(
                text = voiceError,
                color = Color(0xFFFFA0A0),
                fontSize = 14.sp,
            )
        }
    }
}
