// Replacement server (stand-in for the app's hosts), not app code: account-api.example. Accounts with
// PBKDF2-hashed passwords, Bearer sessions, profiles, password change and reset (the reset code is printed
// to this server's console), account deletion, and the Pro entitlements ProEntitlementManager reads.
package stubserver

import java.time.Duration
import java.time.Instant
import java.util.UUID

object AccountApi {
    fun handle(c: Call): Reply = when {
        c.route("POST", "auth", "register") -> register(c)
        c.route("POST", "auth", "login") -> {
            val account = c.st.accountByEmail(c.body.str("email"))
            if (account == null || !c.st.checkPassword(account, c.body["password"] as? String ?: "")) fail(401, "Wrong email or password")
            json(c.st.newSession(account, c.body.str("deviceName")))
        }
        c.route("POST", "auth", "password-reset", "request") -> {
            val email = c.body.str("email").ifEmpty { fail(400, "Email is required") }
            // The same reply whether or not the account exists, so the route does not reveal accounts.
            c.st.accountByEmail(email)?.let { account ->
                val code = c.st.digits(6)
                c.st.resetCodes[account.id] = code to Instant.now().plus(Duration.ofMinutes(15))
                c.st.log("password reset code for ${account.email}: $code (valid 15 minutes)")
            }
            json(obj("status" to "sent"))
        }
        c.route("POST", "auth", "password-reset", "confirm") -> {
            val account = c.st.accountByEmail(c.body.str("email")) ?: fail(400, "Invalid or expired reset code")
            val (code, expires) = c.st.resetCodes[account.id] ?: fail(400, "Invalid or expired reset code")
            if (code != c.body.str("code") || Instant.now().isAfter(expires)) fail(400, "Invalid or expired reset code")
            val password = newPassword(c.body["newPassword"])
            c.st.resetCodes.remove(account.id)
            c.st.setPassword(account, password)
            c.st.sessions.values.removeIf { it.accountId == account.id }
            json(obj("status" to "reset"))
        }
        c.route("GET", "auth", "me") -> json(c.st.accountEnvelope(c.account))
        c.route("POST", "auth", "logout") -> { c.account; c.st.sessions.remove(c.bearer); json(obj("status" to "signed_out")) }
        c.route("POST", "auth", "profiles") -> {
            val account = c.account
            val name = c.body.str("name").ifEmpty { fail(400, "Profile name is required") }.take(40)
            if (c.st.profilesOf(account.id).size >= 8) fail(400, "An account can have at most 8 profiles")
            val pin = c.body.strOrNull("pin")?.also { if (!it.matches(Regex("\\d{4}"))) fail(400, "PIN must be 4 digits") }
            val p = c.st.newProfile(account.id, name, pin)
            json(obj("profile" to obj("id" to p.id, "name" to p.name, "hasPin" to (p.pin != null))))
        }
        c.route("DELETE", "auth", "profiles", "*") -> {
            val account = c.account
            val profile = c.st.profiles[c.segments[2]]?.takeIf { it.accountId == account.id } ?: fail(404, "Profile not found")
            if (c.st.profilesOf(account.id).size <= 1) fail(400, "An account keeps at least one profile")
            c.st.deleteProfileData(profile.id)
            json(obj("status" to "deleted"))
        }
        c.route("POST", "auth", "change-password") -> {
            val account = c.account
            if (!c.st.checkPassword(account, c.body["currentPassword"] as? String ?: "")) fail(400, "Current password is incorrect")
            c.st.setPassword(account, newPassword(c.body["newPassword"]))
            // Other devices are signed out; this session stays.
            c.st.sessions.values.removeIf { it.accountId == account.id && it.token != c.bearer }
            json(obj("status" to "changed"))
        }
        c.route("DELETE", "auth", "account") -> {
            val account = c.account
            if (!c.st.checkPassword(account, c.body["password"] as? String ?: "")) fail(400, "Password is incorrect")
            c.st.deleteAccount(account)
            json(obj("status" to "deleted"))
        }
        c.route("GET", "pro", "entitlements") -> json(entitlements(c.account))
        c.route("GET", "admin", "pro", "accounts") -> {
            c.owner()
            json(obj("accounts" to c.st.accounts.values.sortedBy { it.createdAt }.map { a ->
                obj("email" to a.email, "displayName" to a.displayName, "handle" to c.st.profilesOf(a.id).firstOrNull()?.handle,
                    "proEnabled" to a.proEnabled, "updatedAt" to a.proUpdatedAt.iso())
            }))
        }
        c.route("POST", "admin", "pro", "entitlements") -> {
            c.owner()
            val target = c.st.accountByEmail(c.body.str("email")) ?: fail(404, "No account with that email")
            c.body.bool("proEnabled")?.let { target.proEnabled = it }
            c.body.map("features")?.forEach { (k, v) -> if (v is Boolean) target.features[k.toString()] = v }
            target.proUpdatedAt = Instant.now()
            json(obj("email" to target.email, "displayName" to target.displayName,
                "handle" to c.st.profilesOf(target.id).firstOrNull()?.handle, "proEnabled" to target.proEnabled))
        }
        else -> fail(404, "Not found")
    }

    private fun register(c: Call): Reply {
        val email = c.body.str("email").lowercase()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "Enter a valid email address")
        val password = newPassword(c.body["password"])
        val displayName = c.body.str("displayName").ifEmpty { fail(400, "Display name is required") }.take(60)
        synchronized(c.st) {
            if (c.st.accountByEmail(email) != null) fail(409, "An account with this email already exists")
            val account = Account(UUID.randomUUID().toString(), email, displayName, ByteArray(0), ByteArray(0), Instant.now())
            c.st.setPassword(account, password)
            c.st.accounts[account.id] = account
            c.st.newProfile(account.id, displayName, null)
            c.st.log("registered ${account.email}")
            return json(c.st.newSession(account, c.body.str("deviceName")), 201)
        }
    }

    private fun newPassword(raw: Any?): String = (raw as? String ?: "").also { if (it.length < 8) fail(400, "Password must be at least 8 characters") }

    private fun entitlements(a: Account): Obj = obj("proEnabled" to a.proEnabled, "features" to LinkedHashMap(a.features), "updatedAt" to a.proUpdatedAt.iso())
}
