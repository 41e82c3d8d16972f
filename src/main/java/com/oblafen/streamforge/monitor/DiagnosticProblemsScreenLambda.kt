/*
 * Draws a full-screen problems view as a callable composable object: a header row with back and
 * refresh buttons, then one of three bodies chosen from shared state. The bodies are a loading
 * spinner, an error with a retry button, or the problem list with an actions bar. Every piece of
 * state lives in holders passed in by the caller, so this class only reads and writes them.
 * Refresh and retry do nothing but increment refreshKey, and no data is loaded here. Each action
 * is handed to DiagnosticProblemsScreenWithToken together with app, scope, busy and statusMessage,
 * and the action block gets a copy of the selection.
 */
package com.oblafen.streamforge.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.StreamForgeApp
import kotlinx.coroutines.CoroutineScope

/**
 * Stores references to the caller's state holders, not copies, so writes made here (selection,
 * refreshKey) and writes made elsewhere (loading, busy, error, snapshot) appear on the next
 * recomposition.
 */
internal class DiagnosticProblemsScreenLambda(private val onBack: (() -> Unit), private val refreshKey: MutableIntState, private val loading: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val error: MutableState<String?>, private val snapshot: MutableState<DiagnosticProblemsSnapshot?>, private val app: StreamForgeApp, private val scope: CoroutineScope, private val statusMessage: MutableState<String?>, private val selected: MutableState<Set<String>>) {
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(
            horizontal = 8.dp,
            vertical = 6.dp,
        ),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconButton(onClick = onBack) {
          problemsBackIcon()
        }
        Column(modifier = Modifier.weight(1f)) {
          Text(
            text = "Diagnostic problems",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Black,
          )
          Text(
            text = "Review uploaded issues and send fixes",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // Disabled while loading or busy, so a reload cannot be requested during a load or while
        // an action is running.
        IconButton(onClick = { refreshKey.intValue = refreshKey.intValue + 1 }, enabled = !loading.value && !busy.value) {
          problemsRefreshIcon()
        }
      }
      HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
      // Branch order decides precedence: loading hides any error, and an error hides the list. A
      // stale snapshot is therefore never shown alongside an error.
      when {
        loading.value -> {
          Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            CircularProgressIndicator()
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "Loading problems…")
          }
        }
        error.value != null -> {
          Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // The branch condition has just checked that error.value is non-null, which the
            // assertion relies on.
            Text(
              text = error.value!!,
              color = Color(4294948008),
            )
            // Same increment as the header refresh button, but this button is not disabled by busy
            // or loading.
            Button(onClick = { refreshKey.intValue = refreshKey.intValue + 1 }) {
              problemsRetryLabel()
            }
          }
        }
        else -> {
          // A null snapshot is treated as an empty list, so the empty message shows rather than a
          // blank screen.
          val items: List<DiagnosticProblem> = snapshot.value?.problems ?: emptyList()
          // The select-all logic compares against these ids only, so stale ids left in the
          // selection are ignored. With items a and b and a selection of {a, b, c}, allSelected is
          // true and toggling clears it to empty. With a selection of {a}, toggling replaces it
          // with {a, b}, which drops any id not currently listed.
          val visibleIds: Set<String> = items.map { it.id }.toSet()
          Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            LazyColumn(
              modifier = Modifier.weight(1f).fillMaxWidth(),
              contentPadding = PaddingValues(16.dp),
              verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
              item {
                problemsListHeader(snapshot = snapshot)
              }
              // The status message is read once per composition and placed between the header and
              // the rows, so it scrolls with the list.
              val message: String? = statusMessage.value
              if (message != null) {
                item {
                  problemsStatusItem(statusMessage = message)
                }
              }
              // The header and status items still render when the list is empty, and the empty
              // message appears after them.
              if (items.isEmpty()) {
                item {
                  problemsEmptyMessage()
                }
              }
              // Each row is keyed by problem id so it keeps its state when the list changes.
              // LazyColumn requires these keys to be unique, so duplicate ids in a snapshot would
              // fail here.
              items(items.size, { items[it].id }) { index ->
                problemItem(items = items, index = index, selected = selected)
              }
            }
            // Each action works on a copy of the selection taken at click time.
            ProblemActionsBar(
              totalCount = items.size,
              selectedCount = selected.value.size,
              allSelected = visibleIds.isNotEmpty() && selected.value.containsAll(visibleIds),
              busy = busy.value,
              onToggleAll = { selected.value = if (visibleIds.isNotEmpty() && selected.value.containsAll(visibleIds)) emptySet() else visibleIds },
              onSubmitWork = { DiagnosticProblemsScreenWithToken(app, scope = scope, busy = busy, statusMessage = statusMessage, action = selectedActionBlockA(selectedIds = selected.value.toSet(), snapshot = snapshot, selected = selected, statusMessage = statusMessage)) },
              onDelete = { DiagnosticProblemsScreenWithToken(app, scope = scope, busy = busy, statusMessage = statusMessage, action = selectedActionBlockB(selectedIds = selected.value.toSet(), snapshot = snapshot, selected = selected, statusMessage = statusMessage)) },
              onArchive = { DiagnosticProblemsScreenWithToken(app, scope = scope, busy = busy, statusMessage = statusMessage, action = selectedActionBlockC(selectedIds = selected.value.toSet(), app = app, snapshot = snapshot, selected = selected, statusMessage = statusMessage)) },
            )
          }
        }
      }
    }
  }
}
