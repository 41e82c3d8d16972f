/*
 * Renders a full-width button that, on each click, launches a coroutine on the captured scope to
 * push the current privacy settings through the client. The update result then feeds the shared
 * states before socialPageRefresh is called with the same states.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.oblafen.streamforge.social.SocialClient
import com.oblafen.streamforge.social.SocialDashboard
import com.oblafen.streamforge.social.SocialPrivacy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SavePrivacyButton(
    private val scope: CoroutineScope,
    private val client: SocialClient,
    private val profileId: String,
    private val privacy: MutableState<SocialPrivacy>,
    private val dashboard: MutableState<SocialDashboard>,
    private val actionError: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : @Composable
    (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope): Unit {
        Button(
            onClick = {
                // Saves the privacy settings, then reloads the dashboard.
                scope.launch {
                    // privacy.value is read inside the coroutine, so the settings sent are those
                    // present when it runs, including any picker edits.
                    val result = client.updatePrivacy(profileId, privacy.value)
                    // When the result carries no value, the locally edited settings stay in place.
                    result.value?.let { privacy.value = it }
                    // This is assigned on every update, so a result with a null error clears any
                    // earlier message.
                    actionError.value = result.error
                    socialPageRefresh(profileId, scope, loading, client, dashboard, privacy, actionError)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Save privacy") },
        )
    }
}
