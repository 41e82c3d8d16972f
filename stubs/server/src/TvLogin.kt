// Replacement server (stand-in for the app's hosts), not app code: tv-login.example. A TV asks for a code,
// a person approves it at approveUrl (browser form with email + password, or JSON {code, token} /
// {code, email, password}, or curl), and the TV's poll then gets the account session.
package stubserver

import java.time.Duration
import java.time.Instant

/**
 * Runs a TV sign-in flow on the state's tvCodes map. POST start makes an unused 8-character code
 * that lives 600 seconds unless stub.tvCodeSeconds is set. GET poll answers pending, then 410 once
 * the code has expired; after approval it returns the session once and drops the code. POST
 * approve attaches a session after a token check or an email and password check, and replies in
 * HTML to form posts.
 */
object TvLogin {
    /** Code lifetime; -Dstub.tvCodeSeconds shortens it (tests of the 410 path). */
    private val lifetime: Duration get() = Duration.ofSeconds(System.getProperty("stub.tvCodeSeconds")?.toLongOrNull() ?: 600L)
    private const val BASE = "https://tv-login.example"

    fun handle(c: Call): Reply = when {
        c.route("POST", "start") -> {
            c.st.tvCodes.values.removeIf { Instant.now().isAfter(it.expiresAt.plus(Duration.ofHours(1))) }
            var code: String
            do code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[java.security.SecureRandom().nextInt(32)] }.joinToString("")
            while (c.st.tvCodes.containsKey(code))
            c.st.tvCodes[code] = TvCode(code, Instant.now().plus(lifetime))
            c.st.log("TV sign-in code $code: approve at $BASE/approve?code=$code")
            json(obj("code" to code, "approveUrl" to "$BASE/approve?code=$code", "pollUrl" to "$BASE/poll/$code", "expiresAt" to c.st.tvCodes[code]!!.expiresAt.iso()))
        }
        c.route("GET", "poll", "*") -> {
            val tv = c.st.tvCodes[c.segments[1]] ?: fail(404, "Unknown code")
            val session = tv.session
            when {
                session != null -> { c.st.tvCodes.remove(tv.code); json(session) }
                Instant.now().isAfter(tv.expiresAt) -> fail(410, "TV sign-in code expired")
                else -> json(obj("status" to "pending"))
            }
        }
        c.route("GET", "approve") -> html(form(c.query["code"].orEmpty(), null))
        c.route("POST", "approve") -> {
            val code = c.body.str("code").ifEmpty { c.query["code"].orEmpty() }.uppercase()
            val isForm = c.header("Content-Type").orEmpty().contains("x-www-form-urlencoded")
            try {
                val tv = c.st.tvCodes[code] ?: fail(404, "Unknown code")
                if (Instant.now().isAfter(tv.expiresAt)) fail(410, "TV sign-in code expired")
                if (tv.session != null) fail(409, "This code is already approved")
                val account = (c.body.strOrNull("token") ?: c.bearer)?.let { c.st.accountFor(it) }
                    ?: c.st.accountByEmail(c.body.str("email"))?.takeIf { c.st.checkPassword(it, c.body["password"] as? String ?: "") }
                    ?: fail(401, "Wrong email or password")
                tv.session = c.st.newSession(account, "TV")
                c.st.log("TV code $code approved for ${account.email}")
                if (isForm) html("<p>Approved. The TV signs in as ${esc(account.displayName)}.</p>") else json(obj("status" to "approved"))
            } catch (e: HttpError) {
                if (isForm) html(form(code, e.message), e.status) else throw e
            }
        }
        else -> fail(404, "Not found")
    }

    private fun form(code: String, error: String?) = """<h1>Sign in a TV</h1>${error?.let { "<p>${esc(it)}</p>" } ?: ""}
<form method="post" action="/approve"><input name="code" value="${esc(code)}" placeholder="Code">
<input name="email" type="email" placeholder="Email"><input name="password" type="password" placeholder="Password">
<button type="submit">Approve</button></form>"""

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    private fun html(body: String, status: Int = 200) =
        Reply(status, "<!doctype html><html><head><title>Cinemize TV sign-in</title></head><body>$body</body></html>".toByteArray(), "text/html; charset=utf-8")
}
