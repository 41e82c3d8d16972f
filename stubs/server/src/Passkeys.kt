// Replacement server (stand-in for the app's hosts), not app code: passkey-auth.example.
//
// Contract with the stand-in credential provider (stubs/android, androidx.credentials):
// - POST /auth/passkeys/register/options (Bearer) -> WebAuthn creation options JSON with a top-level
//   "challenge" (base64url, fresh, valid 5 minutes, used once), rp {id, name}, user {id, name, displayName},
//   pubKeyCredParams [{type: "public-key", alg: -7}], excludeCredentials [{type, id}].
// - The provider makes an EC P-256 key pair and returns registrationResponseJson:
//   {id, rawId (= id, base64url credential id), type: "public-key",
//    response: {clientDataJSON: base64url of {"type":"webauthn.create","challenge":<the challenge>,"origin":...},
//               publicKey: base64url X.509 SubjectPublicKeyInfo of the EC public key,
//               authenticatorData: optional base64url rpIdHash(32)|flags(1)|signCount(4); flag 0x08 (backup
//               eligible) lists the passkey as "multi_device", flag 0x10 (backed up) as backedUp}}
//   The app posts it as {challenge, response: <that JSON>} to /auth/passkeys/register/verify (Bearer).
// - POST /auth/passkeys/login/options (no auth) -> {challenge, rpId, timeout, userVerification, allowCredentials: []}.
// - The provider signs and returns authenticationResponseJson:
//   {id, rawId (credential id), type: "public-key",
//    response: {clientDataJSON: base64url of {"type":"webauthn.get","challenge":<the challenge>,"origin":...},
//               authenticatorData: base64url bytes (WebAuthn layout rpIdHash|flags|signCount; only signed, not parsed),
//               signature: base64url DER ECDSA signature, SHA256withECDSA over authenticatorData || SHA-256(clientDataJSON)}}
//   The app posts {challenge, deviceName, response} to /auth/passkeys/login/verify and gets the account session.
// base64url may come with or without padding.
package stubserver

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64

object Passkeys {
    private const val RP_ID = "passkey-auth.example"

    fun handle(c: Call): Reply = when {
        c.route("POST", "auth", "passkeys", "register", "options") -> {
            val account = c.account
            val challenge = newChallenge(c, "register", account.id)
            json(obj("challenge" to challenge, "rp" to obj("id" to RP_ID, "name" to "Cinemize"),
                "user" to obj("id" to b64(account.id.toByteArray()), "name" to account.email, "displayName" to account.displayName),
                "pubKeyCredParams" to listOf(obj("type" to "public-key", "alg" to -7)),
                "timeout" to 300_000, "attestation" to "none",
                "authenticatorSelection" to obj("residentKey" to "required", "userVerification" to "preferred"),
                "excludeCredentials" to c.st.passkeys.values.filter { it.accountId == account.id }.map { obj("type" to "public-key", "id" to it.id) }))
        }
        c.route("POST", "auth", "passkeys", "register", "verify") -> {
            val account = c.account
            val response = c.body.map("response") ?: fail(400, "Passkey response missing")
            takeChallenge(c, "register", account.id)
            checkClientData(response.map("response"), "webauthn.create", c.body.str("challenge"))
            val id = response.str("id").ifEmpty { response.str("rawId") }.ifEmpty { fail(400, "Credential id missing") }
            if (c.st.passkeys.containsKey(id)) fail(409, "This passkey is already registered")
            val key = runCatching {
                KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(response.map("response").str("publicKey"))))
            }.getOrElse { fail(400, "Passkey public key is not a valid EC key") }
            val flags = runCatching { unb64(response.map("response").str("authenticatorData"))[32].toInt() }.getOrDefault(0)
            c.st.passkeys[id] = Passkey(id, account.id, key, if (flags and 0x08 != 0) "multi_device" else "single_device", flags and 0x10 != 0, Instant.now())
            json(obj("verified" to true, "id" to id))
        }
        c.route("POST", "auth", "passkeys", "login", "options") ->
            json(obj("challenge" to newChallenge(c, "login", null), "rpId" to RP_ID, "timeout" to 300_000,
                "userVerification" to "preferred", "allowCredentials" to emptyList<Any>()))
        c.route("POST", "auth", "passkeys", "login", "verify") -> {
            val response = c.body.map("response") ?: fail(400, "Passkey response missing")
            takeChallenge(c, "login", null)
            val inner = response.map("response")
            val clientData = checkClientData(inner, "webauthn.get", c.body.str("challenge"))
            val id = response.str("id").ifEmpty { response.str("rawId") }
            val passkey = c.st.passkeys[id] ?: fail(401, "This passkey is not registered")
            val authData = unb64(inner.str("authenticatorData"))
            val verifier = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(passkey.publicKey); update(authData); update(MessageDigest.getInstance("SHA-256").digest(clientData))
            }
            if (!runCatching { verifier.verify(unb64(inner.str("signature"))) }.getOrDefault(false)) fail(401, "Passkey signature did not verify")
            passkey.lastUsedAt = Instant.now()
            val account = c.st.accounts[passkey.accountId] ?: fail(401, "Account no longer exists")
            json(c.st.newSession(account, c.body.str("deviceName")))
        }
        c.route("GET", "auth", "passkeys") -> {
            val account = c.account
            json(obj("passkeys" to c.st.passkeys.values.filter { it.accountId == account.id }.sortedBy { it.createdAt }.map {
                obj("id" to it.id, "deviceType" to it.deviceType, "backedUp" to it.backedUp, "createdAt" to it.createdAt.iso(), "lastUsedAt" to it.lastUsedAt?.iso())
            }))
        }
        c.route("DELETE", "auth", "passkeys", "*") -> {
            val account = c.account
            c.st.passkeys[c.segments[2]]?.takeIf { it.accountId == account.id } ?: fail(404, "Passkey not found")
            c.st.passkeys.remove(c.segments[2])
            json(obj("status" to "deleted"))
        }
        else -> fail(404, "Not found")
    }

    private fun newChallenge(c: Call, kind: String, accountId: String?): String {
        c.st.challenges.values.removeIf { Instant.now().isAfter(it.expiresAt) }
        return c.st.token().also { c.st.challenges[it] = Challenge(it, kind, accountId, Instant.now().plus(Duration.ofMinutes(5))) }
    }

    private fun takeChallenge(c: Call, kind: String, accountId: String?) {
        val ch = c.st.challenges.remove(c.body.str("challenge"))
        if (ch == null || ch.kind != kind || ch.accountId != accountId || Instant.now().isAfter(ch.expiresAt)) fail(400, "Passkey challenge is invalid or expired")
    }

    /** Checks the client data's type and challenge; returns its raw bytes (they are signed over). */
    private fun checkClientData(inner: Map<*, *>?, type: String, challenge: String): ByteArray {
        val raw = runCatching { unb64(inner.str("clientDataJSON")) }.getOrElse { fail(400, "clientDataJSON missing") }
        val data = runCatching { Json.parse(raw.decodeToString()) as Map<*, *> }.getOrElse { fail(400, "clientDataJSON is not JSON") }
        if (data.str("type") != type) fail(400, "clientDataJSON type must be $type")
        if (data.str("challenge").trimEnd('=') != challenge.trimEnd('=')) fail(400, "clientDataJSON challenge does not match")
        return raw
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun unb64(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trim().trimEnd('=').replace('+', '-').replace('/', '_'))
}
