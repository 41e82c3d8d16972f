// Stand-in for a passkey credential provider on the device (the sign-in service that
// androidx.credentials' CredentialManager hands passkey requests to): not app code.
// credentials 1.3.0 uses, when the system Credential Manager service is absent, the class named by
// the manifest meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY on a <service> (here
// StandInPasskeyProviderService). This provider keeps EC P-256 key pairs in app-private preferences,
// one per registration, and answers with WebAuthn-shaped JSON that the replacement server checks:
// registration {id, rawId, type, response: {clientDataJSON, publicKey (X.509), authenticatorData,
// attestationObject}},
// assertion {id, rawId, type, response: {clientDataJSON, authenticatorData, signature, userHandle}}.
package stubs.credentials

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.NoCredentialException
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

class StandInPasskeyProvider(context: Context) : CredentialProvider {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("stand_in_passkeys", Context.MODE_PRIVATE)

    override fun isAvailableOnDevice(): Boolean = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        if (request !is CreatePublicKeyCredentialRequest) {
            executor.execute { callback.onError(CreateCredentialUnsupportedException("Only passkeys are kept here")) }
            return
        }
        val outcome = runCatching {
            val options = JSONObject(request.requestJson)
            val rpId = options.optJSONObject("rp")?.optString("id").orEmpty()
            val userHandle = options.optJSONObject("user")?.optString("id").orEmpty()
            val keyPair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            val id = b64(ByteArray(16).also(SecureRandom()::nextBytes))
            val publicKey = b64(keyPair.public.encoded)
            save(stored().put(JSONObject()
                .put("id", id)
                .put("rpId", rpId)
                .put("userHandle", userHandle)
                .put("privateKey", b64(keyPair.private.encoded))
                .put("publicKey", publicKey)
                .put("counter", 0)))
            val clientData = clientData("webauthn.create", options.optString("challenge"), request.origin)
            JSONObject()
                .put("id", id)
                .put("rawId", id)
                .put("type", "public-key")
                .put("response", JSONObject()
                    .put("clientDataJSON", b64(clientData))
                    .put("publicKey", publicKey)
                    .put("authenticatorData", b64(authenticatorData(rpId, 0)))
                    .put("attestationObject", ""))
                .toString()
        }
        executor.execute {
            outcome.fold(
                { callback.onResult(CreatePublicKeyCredentialResponse(it)) },
                { callback.onError(CreateCredentialUnknownException(it.message)) },
            )
        }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
        val outcome: Result<String?> = runCatching {
            if (option == null) return@runCatching null
            val options = JSONObject(option.requestJson)
            val rpId = options.optString("rpId")
            val allowed = options.optJSONArray("allowCredentials")
                ?.let { list -> (0 until list.length()).mapNotNull { list.optJSONObject(it)?.optString("id") } }
                .orEmpty()
            val all = stored()
            // With several matching passkeys, the newest one is used, as if the person picked it.
            val index = (all.length() - 1 downTo 0).firstOrNull { i ->
                val entry = all.getJSONObject(i)
                entry.optString("rpId") == rpId && (allowed.isEmpty() || entry.optString("id") in allowed)
            } ?: return@runCatching null
            val entry = all.getJSONObject(index)
            val counter = entry.optInt("counter") + 1
            entry.put("counter", counter)
            save(all)
            val authenticatorData = authenticatorData(rpId, counter)
            val clientData = clientData("webauthn.get", options.optString("challenge"), request.origin)
            val privateKey = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(unb64(entry.getString("privateKey"))))
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey)
                update(authenticatorData)
                update(MessageDigest.getInstance("SHA-256").digest(clientData))
                sign()
            }
            JSONObject()
                .put("id", entry.getString("id"))
                .put("rawId", entry.getString("id"))
                .put("type", "public-key")
                .put("response", JSONObject()
                    .put("clientDataJSON", b64(clientData))
                    .put("authenticatorData", b64(authenticatorData))
                    .put("signature", b64(signature))
                    .put("userHandle", entry.optString("userHandle")))
                .toString()
        }
        executor.execute {
            outcome.fold(
                { json ->
                    if (json == null) callback.onError(NoCredentialException("No passkey for this site on this device"))
                    else callback.onResult(GetCredentialResponse(PublicKeyCredential(json)))
                },
                { callback.onError(GetCredentialUnknownException(it.message)) },
            )
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        // No sign-in session is kept by this provider, so there is nothing to clear.
        executor.execute { callback.onResult(null) }
    }

    /**
     * SHA-256 of the relying party id, flags user present and user verified (the key never leaves
     * this device, so it is neither backup eligible nor backed up), then the signature counter.
     */
    private fun authenticatorData(rpId: String, counter: Int): ByteArray = ByteBuffer.allocate(37)
        .put(MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray(Charsets.UTF_8)))
        .put(0x05.toByte())
        .putInt(counter)
        .array()

    /**
     * An app's origin is the hash of its signing certificate; the stand-in has none to read, so it
     * hashes the package name in the same form.
     */
    private fun clientData(type: String, challenge: String, origin: String?): ByteArray = JSONObject()
        .put("type", type)
        .put("challenge", challenge)
        .put("origin", origin ?: "android:apk-key-hash:" +
            b64(MessageDigest.getInstance("SHA-256").digest(appContext.packageName.toByteArray(Charsets.UTF_8))))
        .toString()
        .toByteArray(Charsets.UTF_8)

    private fun stored(): JSONArray = JSONArray(prefs.getString(KEY_CREDENTIALS, null) ?: "[]")

    private fun save(credentials: JSONArray) {
        prefs.edit().putString(KEY_CREDENTIALS, credentials.toString()).commit()
    }

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun unb64(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

    private companion object {
        const val KEY_CREDENTIALS = "credentials"
    }
}

/** The <service> that carries the provider meta-data in the manifest; it is never bound. */
class StandInPasskeyProviderService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
