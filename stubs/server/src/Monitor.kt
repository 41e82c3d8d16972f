// Replacement server (stand-in for the app's hosts), not app code: diagnostics-api.example (report upload:
// stored, problems derived from the report text), diagnostics-worker.example (TV playback failures),
// streamforge-monitor.example (owner dashboards computed from this server's state; problems list, fix with
// dry run, resolve/dismiss) and service-monitor.example (the status of this server's own services).
package stubserver

import java.time.Duration
import java.time.Instant
import java.util.UUID

object Monitor {
    private const val RUNS = "https://streamforge-monitor.example/admin/diagnostic-problems/runs"

    fun diagnostics(c: Call): Reply {
        if (!c.route("POST", "diagnostics", "report")) fail(404, "Not found")
        val account = c.account
        val report = c.body.str("report").take(100_000)
        if (report.isEmpty() && c.body.str("note").isEmpty()) fail(400, "The report is empty")
        val uploadId = c.body.str("id").ifEmpty { UUID.randomUUID().toString() }
        c.st.reports.add(obj("uploadId" to uploadId, "accountId" to account.id, "receivedAt" to Instant.now().iso()) + c.body.entries.associate { it.key.toString() to it.value })
        val found = derive(c.st, report + "\n" + c.body.str("note"), c.body.strOrNull("versionName"), c.body.strOrNull("source") ?: "phone", uploadId)
        return json(obj("uploadId" to uploadId, "problemCount" to found.size, "problems" to found.map(::view)))
    }

    fun worker(c: Call): Reply {
        if (!c.route("POST", "diagnostics", "playback")) fail(404, "Not found")
        val account = c.account
        val uploadId = c.body.str("id").ifEmpty { UUID.randomUUID().toString() }
        c.st.playbackFailures.add(obj("uploadId" to uploadId, "accountId" to account.id, "receivedAt" to Instant.now().iso()) + c.body.entries.associate { it.key.toString() to it.value })
        val text = "Playback failed on ${c.body.str("sourceName")}: ${c.body.str("error")}\n${c.body.str("report")}"
        val found = derive(c.st, text, c.body.strOrNull("versionName"), "tv", uploadId, playback = c.body.str("error"))
        return json(obj("uploadId" to uploadId, "problemCount" to found.size), 202)
    }

    /**
     * Problems from a report: one per distinct exception (class + message) and per ANR; a TV playback
     * failure with no exception in it becomes one playback problem. Known open problems are not repeated.
     */
    private fun derive(st: State, text: String, versionName: String?, source: String, uploadId: String, playback: String? = null): List<Problem> {
        val lines = text.lines()
        val found = linkedMapOf<String, Triple<String, String, Int>>()
        val exception = Regex("""\b((?:[a-zA-Z_$][\w$]*\.)*[A-Z][\w$]*(?:Exception|Error))\b(?::\s*(.*))?""")
        lines.forEachIndexed { i, line ->
            val m = exception.find(line) ?: return@forEachIndexed
            if (line.trimStart().startsWith("at ")) return@forEachIndexed
            val key = m.groupValues[1] + ": " + m.groupValues[2].trim().take(160)
            if (key !in found) found[key] = Triple(m.groupValues[1], m.groupValues[2].trim(), i)
        }
        lines.forEachIndexed { i, line -> if (line.contains("ANR in", true) || line.contains("Application Not Responding", true)) found.putIfAbsent("ANR: " + line.trim().take(160), Triple("ANR", line.trim(), i)) }
        if (found.isEmpty() && playback != null) found["Playback: ${playback.take(160)}"] = Triple("PlaybackFailure", playback, 0)
        return found.map { (key, t) ->
            val (cls, message, at) = t
            val simple = cls.substringAfterLast('.')
            val frame = lines.drop(at + 1).take(30).firstOrNull { it.trim().startsWith("at com.oblafen") }?.trim()?.removePrefix("at ")
            val category = when {
                Regex("(?i)socket|timeout|unknownhost|ssl|connect|http").containsMatchIn(key) -> "network"
                Regex("(?i)mpv|player|codec|torrent|stream|playback").containsMatchIn(key + source) || cls == "PlaybackFailure" -> "playback"
                Regex("(?i)ioexception|enospc|storage|disk|file").containsMatchIn(key) -> "storage"
                cls == "ANR" -> "performance"
                else -> "crash"
            }
            val severity = when {
                cls.endsWith("Error") || text.contains("FATAL", true) || cls == "ANR" -> "high"
                category == "crash" -> "high"
                else -> "medium"
            }
            val count = lines.count { it.contains(cls) && (message.isEmpty() || it.contains(message.take(40))) }
            synchronized(st.problems) {
                st.problems.values.firstOrNull { it.title == title(simple, message, frame) && it.status in setOf("open", "fix_requested") }
                    ?: Problem(UUID.randomUUID().toString(), title(simple, message, frame), severity, category,
                        "$simple${if (message.isNotEmpty()) ": $message" else ""} seen $count time(s) in a $source report${versionName?.let { " from $it" } ?: ""}.",
                        lines.subList(at, minOf(lines.size, at + 8)).joinToString("\n").take(2_000),
                        "Find where $simple is thrown${frame?.let { " at $it" } ?: ""} and handle: ${message.ifEmpty { simple }}",
                        versionName, source, uploadId).also { st.problems[it.id] = it }
            }
        }
    }

    private fun title(simple: String, message: String, frame: String?) =
        (if (simple == "ANR") "App not responding" else "$simple${frame?.let { " in ${it.substringBefore('(')}" } ?: if (message.isNotEmpty()) ": ${message.take(80)}" else ""}")

    private fun view(p: Problem) = obj("id" to p.id, "status" to p.status, "title" to p.title, "createdAt" to p.createdAt.iso(),
        "severity" to p.severity, "category" to p.category, "versionName" to p.versionName, "source" to p.source,
        "fixRequestedAt" to p.fixRequestedAt?.iso(), "cursorRunUrl" to p.cursorRunUrl, "summary" to p.summary,
        "evidence" to p.evidence, "fixCommand" to p.fixCommand, "uploadId" to p.uploadId)

    fun monitor(c: Call): Reply {
        val s = c.segments
        if (s.take(1) != listOf("admin")) fail(404, "Not found")
        c.owner()
        return when {
            c.route("GET", "admin", "user-dashboard") -> json(dashboard(c.st))
            c.route("GET", "admin", "diagnostic-problems") -> {
                val all = c.query["includeResolved"] == "1"
                val list = c.st.problems.values.filter { all || it.status in setOf("open", "fix_requested") }.sortedByDescending { it.createdAt }
                // This server takes the fix requests itself (runs under RUNS), so its fix hook counts as set.
                json(obj("updatedAt" to Instant.now().iso(), "count" to list.size, "cursorFixConfigured" to true,
                    "webhookUrlConfigured" to true, "webhookTokenConfigured" to true, "problems" to list.map(::view)))
            }
            c.route("POST", "admin", "diagnostic-problems", "fix") -> {
                val dry = c.body.bool("dryRun") == true
                val targets = problemsOf(c).filter { it.status == "open" || it.status == "fix_requested" }
                val launches = targets.map { p ->
                    if (!dry) synchronized(p) {
                        if (p.status == "open") { p.status = "fix_requested"; p.fixRequestedAt = Instant.now(); p.cursorRunUrl = "$RUNS/${p.id}" }
                    }
                    obj("problemId" to p.id, "title" to p.title, "fixCommand" to p.fixCommand, "cursorRunUrl" to (p.cursorRunUrl ?: "$RUNS/${p.id}"))
                }
                json(obj("ok" to targets.isNotEmpty(), "dryRun" to dry, "requested" to targets.size,
                    "message" to if (targets.isEmpty()) "No open problems among the selection"
                        else if (dry) "Would request fixes for ${targets.size} problem(s)" else "Requested fixes for ${targets.size} problem(s)",
                    "launches" to launches, "problems" to targets.map(::view), "agentUrl" to RUNS))
            }
            c.route("GET", "admin", "diagnostic-problems", "runs", "*") -> {
                val p = c.st.problems[s[3]]?.takeIf { it.fixRequestedAt != null } ?: fail(404, "No fix run for this problem")
                json(obj("problemId" to p.id, "status" to p.status, "requestedAt" to p.fixRequestedAt?.iso(), "fixCommand" to p.fixCommand, "evidence" to p.evidence))
            }
            c.route("POST", "admin", "diagnostic-problems", "resolve") -> {
                val status = c.body.str("status").ifEmpty { "resolved" }
                if (status !in setOf("resolved", "dismissed")) fail(400, "Status must be resolved or dismissed")
                val targets = problemsOf(c)
                targets.forEach { it.status = status }
                json(obj("updated" to targets.size, "status" to status, "problems" to targets.map(::view)))
            }
            else -> fail(404, "Not found")
        }
    }

    private fun problemsOf(c: Call): List<Problem> {
        val ids = c.body.list("problemIds").map { it.toString() }
        if (ids.isEmpty()) fail(400, "problemIds is required")
        return ids.map { c.st.problems[it] ?: fail(404, "Unknown problem $it") }
    }

    private fun dashboard(st: State): Obj {
        val now = Instant.now()
        fun within(t: Instant?, days: Long) = t != null && t.isAfter(now.minus(Duration.ofDays(days)))
        // Watched titles: progress items marked watched plus snapshot "watched" rows, one per profile and title.
        val watched = linkedMapOf<String, Pair<String, Instant>>()
        st.progress.forEach { (pid, items) -> items.values.forEach { i ->
            i.long("watchedAt")?.takeIf { it > 0 }?.let { watched.putIfAbsent("$pid:${i.str("mediaType")}:${i.str("mediaId")}", i.str("mediaType") to Instant.ofEpochMilli(it)) }
        } }
        st.snapshots.forEach { (pid, snap) -> synchronized(snap) { snap.items.values.filter { it["category"] == "watched" }.forEach { i ->
            watched.putIfAbsent("$pid:${i.str("mediaType")}:${i.str("mediaId")}", i.str("mediaType") to (i.long("updatedAtMs")?.let(Instant::ofEpochMilli) ?: now))
        } } }
        val watching = mutableSetOf<String>()
        st.progress.forEach { (pid, items) -> items.values.filter { (it.long("watchedAt") ?: 0L) <= 0L && (it.long("positionMs") ?: 0L) > 0L }
            .forEach { watching.add("$pid:${it.str("mediaType")}:${it.str("mediaId")}") } }
        st.snapshots.forEach { (pid, snap) -> synchronized(snap) { snap.items.values.filter { it["category"] == "currently_watching" }
            .forEach { watching.add("$pid:${it.str("mediaType")}:${it.str("mediaId")}") } } }
        val accounts = st.accounts.values
        return obj("updatedAt" to now.iso(), "metrics" to obj(
            "accounts" to accounts.size, "profiles" to st.profiles.size,
            "signups7d" to accounts.count { within(it.createdAt, 7) }, "signups30d" to accounts.count { within(it.createdAt, 30) },
            "activeSessions" to st.sessions.values.count { within(it.lastUsedAt, 30) },
            "activeAccounts7d" to accounts.count { within(it.lastActiveAt, 7) },
            "friendships" to st.friendships.size, "follows" to st.follows.values.sumOf { it.size },
            "pendingFriendRequests" to st.friendRequests.values.count { it.status == "pending" },
            "ratings" to st.ratings.size, "passkeys" to st.passkeys.size,
            "accountsWithPasskeys" to st.passkeys.values.map { it.accountId }.distinct().size,
            "videosWatched" to watched.size, "moviesWatched" to watched.values.count { it.first == "movie" },
            "seriesWatched" to watched.values.count { it.first == "series" },
            "videosWatched7d" to watched.values.count { within(it.second, 7) }, "videosWatched30d" to watched.values.count { within(it.second, 30) },
            "currentlyWatching" to watching.size),
            "recentAccounts" to accounts.sortedByDescending { it.createdAt }.take(10).map {
                obj("id" to it.id, "email" to it.email, "displayName" to it.displayName, "createdAt" to it.createdAt.iso())
            })
    }

    /** Services of this server, grouped as the hosts.txt list; status from its own request and error counters. */
    fun services(c: Call): Reply {
        if (!c.route("GET", "admin", "service-monitor")) fail(404, "Not found")
        c.owner()
        val groups = linkedMapOf(
            "accounts" to ("Accounts and sign-in" to listOf("account-api.example", "passkey-auth.example", "tv-login.example")),
            "social" to ("Social and sync" to listOf("streamforge-auth.example", "social-auth.example", "account-sync.example", "sync-api.example", "plugin-sync.example")),
            "community" to ("Community reviews" to listOf("community-api.example")),
            "addons" to ("Add-on catalogue and streams" to listOf("v3-cinemeta.strem.io", "stream-addon.example")),
            "diagnostics" to ("Diagnostics and monitoring" to listOf("diagnostics-api.example", "diagnostics-worker.example", "streamforge-monitor.example", "service-monitor.example")),
            "updates" to ("Updates and downloads" to listOf("updates.example", "streamforge-download.example")),
            "previews" to ("Previews" to listOf("preview-service.example", "previews.example")),
            "player-ai" to ("Player assistant" to listOf("player-ai.example")),
        )
        val uptime = Duration.between(c.st.started, Instant.now())
        val services = groups.map { (id, g) ->
            val requests = g.second.sumOf { c.st.requestCounts[it] ?: 0L }
            val errors = g.second.sumOf { c.st.errorCounts[it] ?: 0L }
            obj("id" to id, "name" to g.first, "status" to if (errors == 0L) "ok" else "attention",
                "used" to "$requests requests", "included" to "Unmetered (local server)", "remaining" to "Unmetered",
                "estimatedCost" to "$0.00", "percentage" to null,
                "billingBehavior" to "free", "message" to "Up ${uptime.toMinutes()} min; $errors server error(s)", "source" to "replacement-server")
        }
        return json(obj("overallStatus" to if (services.all { it["status"] == "ok" }) "ok" else "attention",
            "updatedAt" to Instant.now().iso(), "services" to services))
    }
}
