/*
 * Renders a card, used as one lazy-list item, for looking up an account and granting or removing
 * Pro features. Every piece of state lives in MutableState holders passed in by the caller, so
 * edits made here recompose this card and anything else that reads the same holders. The switches
 * change only the draft feature map. The Grant and Remove buttons pass that draft, the lookup text
 * and the other holders to grantAdminAccess or removeProFromAccount, launched in the supplied
 * coroutine scope. A non-null message is then shown below the buttons.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.pro.ProAccountRow
import com.oblafen.streamforge.pro.ProFeature

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: it only wires the caller's holders, owner flag, app and scope into
 * the composable below.
 */
internal class ProSettingsCardContent(
    private val adminLookup: MutableState<String>,
    private val featureDraft: MutableState<Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val app: StreamForgeApp,
    private val isOwner: Boolean,
    private val adminBusy: MutableState<Boolean>,
    private val adminMessage: MutableState<String?>,
    private val adminAccounts: MutableState<List<ProAccountRow>>
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Panel)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = adminLookup.value,
                    onValueChange = { adminLookup.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Account lookup") },
                    singleLine = true
                )
                ProFeature.entries.forEach { feature ->
                    val checked = featureDraft.value[feature.id] == true
                    SettingSwitch(feature.title, feature.description, checked) {
                        // Copies the map and assigns the copy, so the state holder gets a new
                        // value and recomposes; changing the existing map in place would leave the
                        // switches stale.
                        featureDraft.value = featureDraft.value.toMutableMap().apply {
                            put(feature.id, it)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only while idle and when the lookup has visible text; a lookup of "
                    // " keeps it disabled.
                    Button(
                        enabled = !adminBusy.value && adminLookup.value.isNotBlank(),
                        onClick = {
                            adminBusy.value = true
                            adminMessage.value = null
                            scope.launch {
                                // The busy flag is set and the old message cleared before the
                                // launch, so both buttons disable on the next recomposition and a
                                // stale message disappears while the call runs.
                                grantAdminAccess(
                                    app = app,
                                    adminBusy = adminBusy,
                                    adminMessage = adminMessage,
                                    featureDraft = featureDraft,
                                    adminLookup = adminLookup,
                                    isOwner = isOwner,
                                    scope = scope,
                                    adminAccounts = adminAccounts
                                )
                            }
                        }
                    ) {
                        // Only Grant changes its label while busy; Remove keeps its label and is
                        // merely disabled.
                        Text(if (adminBusy.value) "Working…" else "Grant")
                    }
                    // Uses the same enable rule and the same pre-launch steps as Grant and differs
                    // only in the function it calls.
                    OutlinedButton(
                        enabled = !adminBusy.value && adminLookup.value.isNotBlank(),
                        onClick = {
                            adminBusy.value = true
                            adminMessage.value = null
                            scope.launch {
                                removeProFromAccount(
                                    app = app,
                                    adminBusy = adminBusy,
                                    adminMessage = adminMessage,
                                    featureDraft = featureDraft,
                                    adminLookup = adminLookup,
                                    isOwner = isOwner,
                                    scope = scope,
                                    adminAccounts = adminAccounts
                                )
                            }
                        }
                    ) {
                        Text("Remove")
                    }
                }
                // Nothing is drawn while the message is null, which is the state each button click
                // sets before its call starts.
                adminMessage.value?.let { message ->
                    Text(
                        text = message,
                        // Success messages use the accent colour, anything else is shown as an error
                        color = if (message.startsWith("Granted") || message.startsWith("Removed")) {
                            // For example, a message starting "Granted" or "Removed" gets this
                            // colour, while any other text, such as "Failed", gets the error
                            // colour.
                            Accent
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
