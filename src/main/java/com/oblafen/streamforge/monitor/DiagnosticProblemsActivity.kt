/*
 * Shows a phone-only screen that loads the signed-in account's diagnostic problems, lets the user
 * pick some, and sends bulk actions for the picked ones: skip, resolve, preview or fix. The
 * activity sets up edge-to-edge drawing and a dark theme, then hands off to
 * DiagnosticProblemsScreen, which holds all screen state: the loaded snapshot, the selected ids,
 * the loading and busy flags, an error and a status message. Loading runs again whenever sign-in
 * state, account id or a refresh counter changes. Every action goes through withToken, which runs
 * it in a coroutine with busy set. removeHandledLocally and markBeingFixedLocally rewrite the
 * shared snapshot and selection holders so the list can change without a reload, while ProblemCard
 * and ProblemActionsBar only render the values and callbacks they are given.
 */
package com.oblafen.streamforge.monitor

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.oblafen.streamforge.StreamForgeApp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Activity that refuses to run on television devices and otherwise hosts the diagnostic problems
 * screen.
 */
class DiagnosticProblemsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // On a device in television UI mode it shows a short toast and finishes; the return keeps
        // setContent from running on an activity that is already finishing.
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            Toast.makeText(this, "Diagnostic problems are available only on the phone app.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Content draws behind the system bars, so the screen adds statusBarsPadding at the top
        // and navigationBarsPadding in the action bar to keep controls clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The cast throws ClassCastException unless the application class is StreamForgeApp, whose
        // accountManager the screen relies on for both sign-in state and session tokens.
        val app = application as StreamForgeApp
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFC50810),
                    onPrimary = Color.White,
                    background = Color(0xFF202A3F),
                    onBackground = Color.White,
                    surface = Color(0xFF2B3550),
                    onSurface = Color.White
                )
            ) {
                // Passing ::finish as onBack makes the header's Back button close the activity.
                DiagnosticProblemsScreen(app, ::finish)
            }
        }
    }
}

/**
 * Screen that owns every piece of state for the problem list. The snapshot, selection and status
 * message are kept as MutableState objects, not only as delegated vars, because those same holders
 * are handed to the action objects and item helpers, which read and write them outside this
 * function.
 */
@Composable
private fun DiagnosticProblemsScreen(
    app: StreamForgeApp,
    onBack: () -> Unit,
) {
    val account by app.accountManager.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Nothing reads this counter except the LaunchedEffect key; each tap on Refresh or Try again
    // bumps it, for example from 0 to 1, and that change alone restarts the load.
    var refreshKey by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    val snapshotState = remember { mutableStateOf<DiagnosticProblemsSnapshot?>(null) }
    var snapshot by snapshotState
    var error by remember { mutableStateOf<String?>(null) }
    val selectedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selected by selectedState
    val statusMessageState = remember { mutableStateOf<String?>(null) }
    var statusMessage by statusMessageState

    // A change in signedIn, accountId or refreshKey cancels any load still running and starts a
    // new one. The resets come first so that a snapshot or selection from an earlier account or
    // load is never shown while the new one is pending.
    LaunchedEffect(account.signedIn, account.accountId, refreshKey) {
        loading = true
        error = null
        snapshot = null
        selected = emptySet()
        // A load needs both a signed-in account and a non-blank token; if either is missing, the
        // error message is set and no request is made.
        val token = app.accountManager.sessionTokenForPasskeys()
        if (!account.signedIn || token.isNullOrBlank()) {
            error = "Sign in to your Cinemize owner account first."
            loading = false
            return@LaunchedEffect
        }
        // Only open and fix_requested problems are kept from the response; the count field is
        // copied from the server unchanged. The failure handler rethrows CancellationException so
        // that a key change stops this load instead of showing up as an error.
        runCatching { DiagnosticProblemsClient.load(token) }
            .onSuccess { snap -> snapshot = snap.copy(problems = snap.problems.filter { it.isActiveProblem() }) }
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "Unable to load diagnostic problems" }
        // Runs after either a success or an ordinary failure, but not when the load is cancelled;
        // in that case the replacement load sets loading itself.
        loading = false
    }

    // Reads the token at tap time. If it is blank, a toast appears and nothing is launched.
    // Otherwise the block runs in the screen's coroutine scope, which is cancelled when the screen
    // leaves composition, and busy stays true for the whole call, which disables selection and all
    // four action buttons.
    fun withToken(block: suspend (String) -> Unit) {
        val token = app.accountManager.sessionTokenForPasskeys()
        if (token.isNullOrBlank()) {
            Toast.makeText(app, "Sign in required", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            busy = true
            // The old message is cleared first, so after a call the list header shows either this
            // call's failure or whatever the block itself set.
            statusMessage = null
            runCatching { block(token) }
                .onFailure {
                    statusMessage = it.message ?: "Request failed"
                    // Reads back the message assigned just above, which is either the exception
                    // text or the fallback.
                    Toast.makeText(app, statusMessage, Toast.LENGTH_LONG).show()
                }
            busy = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF202A3F)) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header row: the title takes the spare width and pushes Refresh and Back to the right
            // edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Diagnostic Problems", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = { refreshKey += 1 }) { Text("Refresh") }
                TextButton(onClick = onBack) { Text("Back") }
            }

            // weight(1f) gives the list all remaining height, which keeps the action bar pinned at
            // the bottom.
            Box(modifier = Modifier.fillMaxSize().weight(1f)) {
                // Loading wins over error, and error wins over the list. When neither applies the
                // list is drawn, and a null snapshot gives an empty problem list rather than a
                // crash.
                when {
                    loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    error != null -> Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The elvis fallback is needed only because a delegated var cannot be
                        // smart-cast after the null check above.
                        Text(error ?: "Unable to load diagnostic problems", color = Color(0xFFFF8080))
                        Button(onClick = { refreshKey += 1 }) { Text("Try again") }
                    }
                    else -> {
                        val problems = snapshot?.problems.orEmpty()
                        val selectionEnabled = problems.isNotEmpty() && !busy
                        // Only sizes are compared, so 3 problems with 3 selected ids counts as all
                        // selected.
                        val allSelected = problems.isNotEmpty() && selected.size == problems.size
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            item {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = selectionEnabled) {
                                            // When everything is selected a tap clears the
                                            // selection; from a partial or empty selection it
                                            // selects every id. For example, 2 of 5 selected
                                            // becomes 5 of 5.
                                            selected = if (allSelected) emptySet() else problems.map { it.id }.toSet()
                                        }
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // onClick is null, so the checkbox is display-only and the
                                    // row's clickable handles the tap, making the whole row one
                                    // touch target.
                                    TriStateCheckbox(
                                        state = when {
                                            // With 5 problems, 0 selected shows Off, 5 shows On
                                            // and 2 shows Indeterminate.
                                            problems.isEmpty() || selected.isEmpty() -> ToggleableState.Off
                                            allSelected -> ToggleableState.On
                                            else -> ToggleableState.Indeterminate
                                        },
                                        onClick = null,
                                    )
                                    Text(
                                        if (allSelected) "Deselect all" else "Select all",
                                        modifier = Modifier.weight(1f),
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                            item {
                                // Shows the last failure or preview result when there is one, and
                                // the default hint otherwise.
                                Text(
                                    statusMessage ?: "Fix all selected starts one Cursor agent per selected problem.",
                                    color = Color(0xFFB7C2CC),
                                )
                            }
                            // Shows which Cursor Fix webhook settings the server still lacks.
                            item { DiagnosticProblemsStatusItem(snapshotState)(this) }
                            // The item count comes from problems.size. The key, content type and
                            // content all get the same problems list, and the content also gets
                            // selectedState so a card can change the shared selection.
                            items(problems.size, DiagnosticItemKey({ it.id }, problems), DiagnosticItemContentType(DiagnosticItemNullType, problems)) { index ->
                                DiagnosticItemContent(problems, selectedState)(this, index)
                            }
                        }
                    }
                }
            }

            // Recomputed here because the list branch's value is scoped inside the when block. The
            // bar sits outside the Box, so it stays visible during loading and error; with no
            // problems its counts keep every button disabled.
            val problems = snapshot?.problems.orEmpty()
            ProblemActionsBar(
                total = problems.size,
                selectedCount = selected.size,
                allSelected = problems.isNotEmpty() && selected.size == problems.size,
                busy = busy,
                onToggleAll = {
                    selected = if (selected.size == problems.size) emptySet() else problems.map { it.id }.toSet()
                },
                // Skip dismisses the selected problems; Resolve marks them resolved. Both drop
                // them from the list once the server accepts.
                onSkip = { withToken(DiagnosticProblemsDismissAction(selected, snapshotState, selectedState, statusMessageState)) },
                onResolve = { withToken(DiagnosticProblemsResolveAction(selected, snapshotState, selectedState, statusMessageState)) },
                onPreview = {
                    val ids = selected.toList()
                    withToken { token ->
                        val result = DiagnosticProblemsClient.fix(token, ids, dryRun = true)
                        // The ids were copied before launch, so the dry run covers the selection
                        // as it was at tap time. Neither the snapshot nor the selection is
                        // changed; only the status line reports the server's count and agent URL.
                        statusMessage = "Would send ${result.count} problem(s) to ${result.agentUrl}."
                    }
                },
                // Marks the problems as being fixed with the agent link the server returns.
                onFix = { withToken(DiagnosticProblemsFixAction(selected, app, snapshotState, selectedState, statusMessageState)) },
            )
        }
    }
}

/**
 * Does nothing if no snapshot is loaded. Otherwise it drops the given ids from the list and lowers
 * count by ids.size, floored at zero. For example, count 4 with 6 ids gives 0, and count 5 with 2
 * ids gives 3. The selection is then cleared.
 */
internal fun removeHandledLocally(snapshot: MutableState<DiagnosticProblemsSnapshot?>, selected: MutableState<Set<String>>, ids: Set<String>) {
    val snap = snapshot.value ?: return
    snapshot.value = snap.copy(
        problems = snap.problems.filterNot { it.id in ids },
        count = (snap.count - ids.size).coerceAtLeast(0),
    )
    selected.value = emptySet()
}

/**
 * Keeps every problem in the list but rewrites the ones in ids to fix_requested, stamps the
 * current instant as an ISO-8601 string that formatProblemTimestamp can parse, and picks the agent
 * link in this order: the argument, then the problem's existing link, then a fixed fallback. The
 * count is left as is, and the selection is cleared.
 */
internal fun markBeingFixedLocally(snapshot: MutableState<DiagnosticProblemsSnapshot?>, selected: MutableState<Set<String>>, ids: Set<String>, cursorRunUrl: String? = null) {
    val snap = snapshot.value ?: return
    val now = Instant.now().toString()
    snapshot.value = snap.copy(
        problems = snap.problems.map { problem ->
            if (problem.id in ids) {
                problem.copy(
                    status = "fix_requested",
                    fixRequestedAt = now,
                    cursorRunUrl = cursorRunUrl ?: problem.cursorRunUrl ?: "https://cursor.com/agents",
                )
            } else {
                problem
            }
        },
    )
    selected.value = emptySet()
}

/**
 * Stateless bottom bar. Select-all needs at least one problem and no call in flight, while the
 * four action buttons also need at least one selected id.
 */
@Composable
private fun ProblemActionsBar(
    total: Int,
    selectedCount: Int,
    allSelected: Boolean,
    busy: Boolean,
    onToggleAll: () -> Unit,
    onSkip: () -> Unit,
    onResolve: () -> Unit,
    onPreview: () -> Unit,
    onFix: () -> Unit,
) {
    val selectionEnabled = total > 0 && !busy
    val hasSelection = selectedCount > 0 && !busy

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF202A3F))
            .navigationBarsPadding(),
    ) {
        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
        // The fixed 3dp box keeps its height whether or not the progress bar is showing, so the
        // rows below don't shift when busy toggles.
        Box(modifier = Modifier.fillMaxWidth().height(3.dp)) {
            if (busy) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFFC50810),
                    trackColor = Color.White.copy(alpha = 0.12f),
                )
            }
        }
        // Uses the same Off, Indeterminate and On mapping as the list header, but toggles through
        // the caller's onToggleAll.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = selectionEnabled, onClick = onToggleAll)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TriStateCheckbox(
                state = when {
                    total == 0 || selectedCount == 0 -> ToggleableState.Off
                    allSelected -> ToggleableState.On
                    else -> ToggleableState.Indeterminate
                },
                onClick = null,
            )
            Text(
                text = if (allSelected) "Deselect all" else "Select all",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            // Reads, for example, "2 of 5 selected".
            Text(
                text = "$selectedCount of $total selected",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // All four buttons get the same weight, so each takes a quarter of the row whatever
            // its label.
            TextButton(
                onClick = onSkip,
                modifier = Modifier.weight(1f),
                enabled = hasSelection,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                // Two-line labels let four equally weighted buttons fit on narrow screens.
                Text(
                    text = "Skip all\nselected",
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            TextButton(
                onClick = onResolve,
                modifier = Modifier.weight(1f),
                enabled = hasSelection,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                Text(
                    text = "Mark\nresolved",
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            OutlinedButton(
                onClick = onPreview,
                modifier = Modifier.weight(1f),
                enabled = hasSelection,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                Text(
                    text = "Preview\nfixes",
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Button(
                onClick = onFix,
                modifier = Modifier.weight(1f),
                enabled = hasSelection,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                Text(
                    text = "Fix all\nselected",
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

// Only open problems and those already sent for fixing are listed.
private fun DiagnosticProblem.isActiveProblem(): Boolean =
    when (status.trim().lowercase()) {
        "open", "fix_requested" -> true
        else -> false
    }

/**
 * Card for one problem. A fix_requested status, compared without case, switches the card to a
 * different container color and adds the being-fixed lines. The checkbox forwards the new checked
 * value to onToggle.
 */
@Composable
internal fun ProblemCard(
    problem: DiagnosticProblem,
    selected: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val beingFixed = problem.status.equals("fix_requested", ignoreCase = true)
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (beingFixed) Color(0xFF243447) else Color(0xFF2B3550),
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(checked = selected, onCheckedChange = onToggle)
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(problem.title, fontWeight = FontWeight.Bold)
                    Text(
                        text = formatProblemTimestamp(problem.createdAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // listOfNotNull drops null entries, and blank version or source values become
                    // null first. For example, severity "high", category "network", blank version
                    // and null source give "HIGH · network".
                    Text(
                        listOfNotNull(
                            problem.severity.uppercase(),
                            problem.category,
                            problem.versionName?.takeIf { it.isNotBlank() },
                            problem.source?.takeIf { it.isNotBlank() },
                        ).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (beingFixed) {
                        // Drops the "Unknown time" marker so a missing fixRequestedAt shows just
                        // "Being fixed"; an unparseable value still appears, in its truncated raw
                        // form.
                        val sentAt = formatProblemTimestamp(problem.fixRequestedAt).takeUnless { it == "Unknown time" }
                        Text(
                            text = listOfNotNull("Being fixed", sentAt?.let { "sent $it" }).joinToString(" · "),
                            color = Color(0xFF9AD7FF),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Uses the same fallback link as markBeingFixedLocally when the problem
                        // has none.
                        Text(
                            text = "Agent: ${problem.cursorRunUrl ?: "https://cursor.com/agents"}",
                            color = Color(0xFF9AD7FF),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(problem.summary)
                    if (problem.evidence.isNotBlank()) {
                        // Evidence is cut to 500 characters and the fix command to 280, which
                        // keeps each card to a bounded length.
                        Text(problem.evidence.take(500), color = Color(0xFFCBD2DA), style = MaterialTheme.typography.bodySmall)
                    }
                    if (problem.fixCommand.isNotBlank()) {
                        Text("Fix command: ${problem.fixCommand.take(280)}", color = Color(0xFF9AD7FF), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Blank or null input gives "Unknown time". Otherwise the input is parsed as an ISO-8601 instant
 * and formatted in the device's time zone and locale, with a medium date and a short time.
 */
private fun formatProblemTimestamp(raw: String?): String {
    if (raw.isNullOrBlank()) return "Unknown time"
    return runCatching {
        val instant = Instant.parse(raw)
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(instant)
    }.getOrElse {
        // Instant.parse rejects strings without a zone or offset, so a plain local date-time
        // string lands here and is shown as its first 19 characters with 'T' turned into a space.
        raw.take(19).replace('T', ' ')
    }
}
