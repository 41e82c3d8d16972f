/*
 * Renders one Pro account as a row showing its label and a Remove button, and is used as a
 * composable function object. A tap marks the shared admin state busy, clears the old message and
 * launches removeProAccess in the given scope, which later writes the outcome and clears busy. The
 * MutableState holders are shared with the caller, so any row reading the same adminBusy disables
 * its button until that removal finishes.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.StreamForgeApp
import com.oblafen.streamforge.pro.ProAccountRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProAccountRowItem(
    private val scope: CoroutineScope,
    private val app: StreamForgeApp,
    private val row: ProAccountRow,
    private val isOwner: Boolean,
    private val adminBusy: MutableState<Boolean>,
    private val adminMessage: MutableState<String?>,
    private val featureDraft: MutableState<Map<String, Boolean>>,
    private val adminAccounts: MutableState<List<ProAccountRow>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the label all width left after the button, so a long label
                    // is cut to one line with an ellipsis and the button stays visible.
                    Column(Modifier.weight(1f)) {
                        Text(
                            row.label(),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Busy is set before launching, so the next recomposition disables this button
                    // and blocks a second removal while the first is still running.
                    TextButton(
                        onClick = {
                            adminBusy.value = true
                            adminMessage.value = null
                            scope.launch {
                                // The same scope is passed on so the account-list refresh run
                                // after the removal is launched there too.
                                removeProAccess(
                                    app = app,
                                    row = row,
                                    featureDraft = featureDraft,
                                    adminMessage = adminMessage,
                                    adminBusy = adminBusy,
                                    isOwner = isOwner,
                                    scope = scope,
                                    adminAccounts = adminAccounts,
                                )
                            }
                        },
                        enabled = !adminBusy.value,
                    ) { Text("Remove") }
                }
    }
}
