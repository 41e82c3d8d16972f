// Replacement server (stand-in for the app's hosts), not app code: one HTTPS server on <address>:443 that
// routes by the Host header to the handler of each host the app calls, all sharing one in-memory State.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class HttpError(val status: Int, message: String) : RuntimeException(message)

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

fun json(value: Any?, status: Int = 200) = Reply(status, Json.write(value).toByteArray())
fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

/** One request as the handlers see it. */
class Call(val ex: HttpExchange, val st: State, val host: String) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath
    val segments: List<String> = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
    val text: String get() = bytes.decodeToString()
    val body: Map<*, *> by lazy {
        if (bytes.isEmpty()) emptyMap<String, Any?>()
        else if (ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("x-www-form-urlencoded"))
            text.split('&').filter { it.isNotEmpty() }.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        else runCatching { Json.parse(text) as Map<*, *> }.getOrElse { fail(400, "Invalid JSON body") }
    }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
    /** The signed-in account of the Bearer token, or 401. */
    val account: Account get() = st.accountFor(bearer) ?: fail(401, "Sign in required")
    /** The account's own profile named in the request, or 403. */
    fun profile(id: String?): Profile {
        val acc = account
        return st.profiles[id.orEmpty()]?.takeIf { it.accountId == acc.id } ?: fail(403, "This profile is not available for the signed-in account")
    }
    fun owner(): Account = account.also { if (!it.email.equals(OWNER_EMAIL, true)) fail(403, "Owner access required") }
    fun route(m: String, vararg parts: String): Boolean = method == m && segments.size == parts.size &&
        parts.indices.all { parts[it] == "*" || parts[it] == segments[it] }
}

const val OWNER_EMAIL = "owner@mail.example"

class ReplacementServer private constructor(val address: String, val port: Int, val state: State, private val server: HttpsServer) {
    fun stop() { server.stop(0); (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }

    companion object {
        /** Hosts and their handlers; see hosts.txt, which the build turns into certificate SANs and JVM hosts files. */
        val handlers: Map<String, (Call) -> Reply> = mapOf(
            "v3-cinemeta.strem.io" to Addons::metadata,
            "stream-addon.example" to Addons::streams,
            "account-api.example" to AccountApi::handle,
            "passkey-auth.example" to Passkeys::handle,
            "tv-login.example" to TvLogin::handle,
            "streamforge-auth.example" to Social::handle,
            "social-auth.example" to Social::handle,
            "community-api.example" to Community::handle,
            "sync-api.example" to Sync::progress,
            "account-sync.example" to Social::handle,
            "plugin-sync.example" to Sync::plugins,
            "diagnostics-api.example" to Monitor::diagnostics,
            "diagnostics-worker.example" to Monitor::worker,
            "streamforge-monitor.example" to Monitor::monitor,
            "service-monitor.example" to Monitor::services,
            "updates.example" to Updates::handle,
            "streamforge-download.example" to Updates::download,
            "preview-service.example" to Previews::handle,
            "previews.example" to Previews::handle,
            "player-ai.example" to PlayerAi::handle,
        )

        fun start(address: String, port: Int = 443): ReplacementServer {
            val storeFile = System.getProperty("stub.keystore") ?: error("Set -Dstub.keystore to the server's PKCS12 key store")
            val data = File(System.getProperty("stub.data") ?: "stubs/server/data")
            val ks = KeyStore.getInstance("PKCS12")
            FileInputStream(storeFile).use { ks.load(it, "changeit".toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
            val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val state = State(data).also(Accounts::load)
            val server = HttpsServer.create(InetSocketAddress(address, port), 0)
            server.httpsConfigurator = HttpsConfigurator(ctx)
            server.executor = Executors.newFixedThreadPool(16) { r -> Thread(r, "replacement-server").apply { isDaemon = true } }
            server.createContext("/") { ex -> serve(ex, state) }
            server.start()
            return ReplacementServer(address, port, state, server)
        }

        private fun serve(ex: HttpExchange, state: State) {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val reply = try {
                val handler = handlers[host] ?: fail(404, "Unknown host $host")
                state.count(host)
                handler(Call(ex, state, host))
            } catch (e: HttpError) {
                json(obj("error" to e.message), e.status)
            } catch (e: Exception) {
                state.log("error on ${ex.requestMethod} $host${ex.requestURI}: $e")
                state.serviceError(host)
                json(obj("error" to (e.message ?: "Server error")), 500)
            }
            try {
                reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                ex.responseHeaders.add("Content-Type", reply.type)
                val head = ex.requestMethod.equals("HEAD", true)
                // HEAD gets the length of the body it would have had; an empty body is sent as length -1 (none).
                if (head) ex.responseHeaders.set("Content-Length", reply.body.size.toString())
                val empty = head || reply.status == 204 || reply.body.isEmpty()
                ex.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
                if (!empty) ex.responseBody.write(reply.body)
            } catch (_: java.io.IOException) {
                // the client went away (a player that stops reading a range)
            } finally {
                ex.close()
            }
        }
    }
}

/** Standalone run: java ... stubserver.ReplacementServerKt [address] [port] */
fun main(args: Array<String>) {
    AllowPatch.install()
    val address = args.getOrNull(0) ?: System.getProperty("stub.address") ?: "127.0.0.2"
    val port = args.getOrNull(1)?.toInt() ?: 443
    val server = ReplacementServer.start(address, port)
    println("Replacement server listening on https://$address:$port for hosts:")
    ReplacementServer.handlers.keys.forEach { println("  $it") }
    println("Data: ${server.state.data.absolutePath}. Reset codes and TV approvals are printed below. Ctrl-C stops.")
    Thread.currentThread().join()
}
