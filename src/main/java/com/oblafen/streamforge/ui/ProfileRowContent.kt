/*
 * Composable row for one profile inside a card column. The name takes the remaining width,
 * followed by an Active label for the active profile or a Switch button otherwise, and a Delete
 * button when the rule below allows it. Click handlers are built as action objects and remembered.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountProfile
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.library.LibraryAccountBridge
import kotlinx.coroutines.CoroutineScope

// Card row for one profile: its name, plus either an "Active" marker or select/delete buttons.
internal class ProfileRowContent(private val profile: AccountProfile, private val active: Boolean, private val accounts: AccountManager, private val accountBridge: LibraryAccountBridge, private val accountState: AccountState, private val scope: CoroutineScope) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Row (modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
      // weight(1f) gives the name all the width the label or buttons leave, pushing them to the
      // right end.
      Text(text = profile.name, modifier = Modifier.weight(1.0f), fontWeight = FontWeight.Bold)
      if (active) {
        Text(text = "Active", color = Accent, fontWeight = FontWeight.Bold)
      } else {
        // remember, keyed on the manager, profile and bridge, keeps the same action instance
        // across recompositions and rebuilds it only when one of those changes.
        val selectAction = remember(accounts, profile, accountBridge) {
          SelectProfileAction(accounts, profile, accountBridge)
        }
        TextButton(onClick = selectAction, content = { Text(text = "Switch") })
      }
      // Only inactive profiles can be deleted, and never the last one.
      if (!active && accountState.profiles.size > 1) {
        // This one is also keyed on the scope, since the delete action launches its coroutine
        // there.
        val deleteAction = remember(scope, accounts, profile, accountBridge) {
          DeleteProfileAction(scope, accounts, profile, accountBridge)
        }
        TextButton(onClick = deleteAction, content = { Text(text = "Delete") })
      }
    }
  }
}
