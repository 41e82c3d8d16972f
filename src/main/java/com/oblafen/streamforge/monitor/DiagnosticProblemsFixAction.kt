/*
 * Sends the given ids to the client's fix call, marks them locally as being fixed with the
 * returned link, then shows a status message and a toast.
 */
package com.oblafen.streamforge.monitor

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.oblafen.streamforge.StreamForgeApp

internal class DiagnosticProblemsFixAction(private val ids: Set<String>, private val app: StreamForgeApp, private val snapshot: MutableState<DiagnosticProblemsSnapshot?>, private val selected: MutableState<Set<String>>, private val statusMessage: MutableState<String?>) : suspend (String) -> Unit {

    override suspend fun invoke(token: String) {
        val result: DiagnosticProblemsSnapshot = DiagnosticProblemsClient.fix(token, ids.toList())
        // A null agentUrl falls back to a fixed address, so the local marking and the message
        // always carry a link.
        val agentUrl: String = result.agentUrl ?: "https://cursor.com/agents"
        markBeingFixedLocally(snapshot, selected, ids, agentUrl)
        // The count is the server's, which may differ from ids.size.
        statusMessage.value = "Sent ${result.count} problem(s). Open $agentUrl and look for \u201cCinemize webhook fixes\u201d."
        Toast.makeText(app, "Sent to Cursor agents", 1).show()
    }

}
