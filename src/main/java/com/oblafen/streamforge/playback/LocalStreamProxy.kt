/*
 * Relays one upstream HTTP stream to local players through an embedded NanoHTTPD server.
 * startProxy must run first and returns the /stream URL. serve passes each client's Range and
 * If-Range to openUpstream, then relays the status, body and selected headers. openUpstream
 * follows redirects by hand so it can withhold credentials and cookies from other hosts. serve,
 * probeUpstreamAsync and openUpstream all record failures in lastFailure and a bounded trace that
 * diagnosticSnapshot reads; safeUrl reduces every logged URL to its scheme and host.
 */
package com.oblafen.streamforge.playback

import fi.iki.elonen.NanoHTTPD
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque

/**
 * Port 0 lets the OS choose a free port, so listeningPort is only meaningful after start.
 */
class LocalStreamProxy(
    private val upstreamUrl: String,
    private val upstreamHeaders: Map<String, String>,
    bindAddress: String = "127.0.0.1"
) : NanoHTTPD(bindAddress, 0) {

    companion object {
        private const val MAX_TRACE_LINES = 80
        /**
         * openUpstream makes at most MAX_REDIRECTS + 1 requests, the first plus ten redirect hops.
         */
        private const val MAX_REDIRECTS = 10
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 90_000
        private const val PROBE_CONNECT_TIMEOUT_MS = 8_000
        private const val PROBE_READ_TIMEOUT_MS = 10_000
        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android TV) Cinemize/1.0"
    }

    /**
     * NanoHTTPD request threads and the probe caller write this field, and diagnosticSnapshot may
     * read it from another thread.
     */
    @Volatile
    var lastFailure: String? = null
        private set
    /**
     * Guarded by its own monitor in addTrace and diagnosticSnapshot; holds at most MAX_TRACE_LINES
     * entries, oldest first.
     */
    private val trace = ArrayDeque<String>()

    fun startProxy(advertisedHost: String = "127.0.0.1"): String {
        // Starts with a 5000 ms socket read timeout and daemon server threads.
        start(5000, true)
        addTrace("proxy started port=$listeningPort advertised=$advertisedHost upstream=${safeUrl(upstreamUrl)}")
        // The URL uses advertisedHost, while the socket stays bound to bindAddress.
        return "http://$advertisedHost:$listeningPort/stream"
    }

    /** Gives up the connection after response headers, then cleanly closes the stream. */
    fun probeUpstreamAsync() {
        try {
            // Asking for the single byte 0-0 checks reachability without downloading the body,
            // using shorter timeouts than real playback.
            val connection = openUpstream(
                "bytes=0-0",
                null,
                connectTimeoutMs = PROBE_CONNECT_TIMEOUT_MS,
                readTimeoutMs = PROBE_READ_TIMEOUT_MS
            )
            val code = connection.responseCode
            val finalUrl = connection.url?.toString().orEmpty()
            addTrace("probe ${safeUrl(finalUrl.ifBlank { upstreamUrl })} -> $code")
            // Checked before the status because the provider's failure page is reached through
            // redirects and can still answer with 2xx.
            if (finalUrl.contains("failed_opening", ignoreCase = true)) {
                lastFailure = "The stream provider returned its failed-opening response"
                addTrace(lastFailure!!)
            } else if (code !in 200..299) {
                lastFailure = "Upstream HTTP $code from ${safeUrl(finalUrl.ifBlank { upstreamUrl })}"
                addTrace(lastFailure!!)
            }
            // getInputStream throws for error statuses, so the body is closed only on success, and
            // errorStream covers the other case.
            if (code in 200..299) connection.inputStream?.close()
            connection.errorStream?.close()
            connection.disconnect()
        } catch (error: Exception) {
            // Messages are cut to 500 characters; an exception without a message is recorded by
            // its class name.
            lastFailure = error.message?.take(500) ?: error.javaClass.simpleName
            addTrace("probe failure: $lastFailure")
        }
    }

    fun diagnosticSnapshot(): String = synchronized(trace) {
        buildString {
            lastFailure?.let { append("lastFailure=").append(it).append('\n') }
            append(trace.joinToString("\n"))
        }
    }

    override fun serve(session: IHTTPSession): Response {
        // Only /stream is proxied; any other path gets a 404 without contacting upstream.
        if (session.uri != "/stream") {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND, "text/plain", "Not found"
            )
        }
        // NanoHTTPD stores request header names in lower case, hence the lowercase keys; blank
        // values count as absent.
        val range = session.headers["range"]?.takeIf { it.isNotBlank() }
        val ifRange = session.headers["if-range"]?.takeIf { it.isNotBlank() }
         return try {
            val connection = openUpstream(range, ifRange)
            val code = connection.responseCode
            val finalUrl = connection.url?.toString().orEmpty()
            if (finalUrl.contains("failed_opening", ignoreCase = true)) {
                connection.disconnect()
                throw IllegalStateException(
                    "The stream provider returned its failed-opening response"
                )
            }
            // lookup returns null for codes NanoHTTPD does not list; an unlisted 2xx such as 299
            // becomes 200, and anything else becomes 503.
            val status = Response.Status.lookup(code)
                ?: if (code in 200..299) Response.Status.OK
                else Response.Status.SERVICE_UNAVAILABLE
            // Parameters are dropped, so "video/mp4; codecs=x" becomes "video/mp4"; a missing or
            // blank type falls back to octet-stream.
            val mime = connection.contentType?.substringBefore(';')?.trim()
                ?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            if (code !in 200..299) {
                val message = "Upstream HTTP $code from ${safeUrl(finalUrl.ifBlank { upstreamUrl })}"
                addTrace(message)
                lastFailure = message
                connection.errorStream?.close()
                connection.disconnect()
                // The client gets the upstream status but only a generic text body; the upstream
                // error body is discarded.
                return newFixedLengthResponse(
                    status, "text/plain", "Upstream stream request failed"
                )
            }
            val upstreamBody = connection.inputStream
            // NanoHTTPD closes the body after sending it, and the wrapper turns that close into a
            // disconnect of the upstream connection.
            val body: InputStream = DisconnectingInputStream(upstreamBody, connection)
            val length = connection.contentLengthLong
            // contentLengthLong is -1 when upstream sends no length, which selects a chunked
            // response.
            val response = if (length >= 0L) {
                newFixedLengthResponse(status, mime, body, length)
            } else {
                newChunkedResponse(status, mime, body)
            }
            // Content-Range and Accept-Ranges let the player seek through partial responses.
            copyResponseHeader(connection, response, "Accept-Ranges")
            copyResponseHeader(connection, response, "Content-Range")
            copyResponseHeader(connection, response, "Content-Disposition")
            copyResponseHeader(connection, response, "ETag")
            copyResponseHeader(connection, response, "Last-Modified")
            if (code == 206 && connection.getHeaderField("Accept-Ranges").isNullOrBlank()) {
                response.addHeader("Accept-Ranges", "bytes")
            }
            response
        } catch (error: Exception) {
            val message = error.message?.take(500) ?: error.javaClass.simpleName
            lastFailure = message
            addTrace("proxy failure: $message")
            newFixedLengthResponse(
                Response.Status.SERVICE_UNAVAILABLE, "text/plain", "Stream proxy failed"
            )
        }
    }

    private fun openUpstream(
        range: String?,
        ifRange: String?,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS
    ): HttpURLConnection {
        var url = URL(upstreamUrl)
        val originalHost = url.host
        var forwardedCookie: String? = null
        repeat(MAX_REDIRECTS + 1) {
            val connection = url.openConnection() as HttpURLConnection
            // Redirects are handled by hand so each hop gets its own header and cookie rules, and
            // Set-Cookie from intermediate hops can be collected.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.useCaches = false
            // Identity encoding keeps Range offsets and Content-Length in raw bytes, which
            // compression would break.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Connection", "close")
            var userAgentProvided = false
            var acceptProvided = false
            upstreamHeaders.forEach { (name, value) ->
                if (name.isBlank() || value.isBlank()) return@forEach
                val lowerName = name.lowercase()
                // The proxy controls these headers itself; Range and If-Range come only from the
                // client request.
                if (lowerName == "range" || lowerName == "host" ||
                    lowerName == "connection" || lowerName == "accept-encoding" ||
                    lowerName == "content-length"
                ) return@forEach
                // For example, an X-Auth-Token header is sent to the first host but dropped after
                // a redirect to another host.
                val sensitive = lowerName == "authorization" || lowerName == "cookie" ||
                    "token" in lowerName || "api-key" in lowerName
                if (sensitive && !url.host.equals(originalHost, ignoreCase = true)) return@forEach
                if (lowerName == "user-agent") userAgentProvided = true
                if (lowerName == "accept") acceptProvided = true
                connection.setRequestProperty(name, value)
            }
            if (!userAgentProvided) {
                connection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT)
            }
            if (!acceptProvided) connection.setRequestProperty("Accept", "*/*")
            // Cookies collected from redirects are sent only to the original host, joined after
            // any configured cookie, for example "a=1; b=2". This replaces the Cookie value set in
            // the loop above.
            if (!forwardedCookie.isNullOrBlank() &&
                url.host.equals(originalHost, ignoreCase = true)
            ) {
                val configuredCookie =
                    upstreamHeaders.entries.firstOrNull {
                        it.key.equals("Cookie", ignoreCase = true)
                    }?.value
                connection.setRequestProperty(
                    "Cookie",
                    listOfNotNull(configuredCookie, forwardedCookie).joinToString("; ")
                )
            }
            if (range != null) connection.setRequestProperty("Range", range)
            if (ifRange != null) connection.setRequestProperty("If-Range", ifRange)
            // Releases the connection before rethrowing, so a failed attempt does not leave it
            // open.
            val code = try { connection.responseCode } catch (e: Exception) { connection.disconnect(); throw e }
            val location = connection.getHeaderField("Location")
            val redirect = if (!location.isNullOrBlank()) {
                " redirect=${safeUrl(URL(url, location).toString())}"
            } else {
                ""
            }
            addTrace("GET ${safeUrl(url.toString())} range=${range ?: "none"} -> $code$redirect")
            // Only the name=value part of each Set-Cookie is kept, and a response with cookies
            // replaces earlier forwarded cookies rather than adding to them.
            val setCookies = connection.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
                .mapNotNull { header -> header.substringBefore(';').trim().takeIf { it.isNotBlank() } }
            if (setCookies.isNotEmpty()) forwardedCookie = setCookies.joinToString("; ")
            // Any non-redirect, or a redirect without Location, goes back to the caller, which
            // treats non-2xx as a failure.
            if (code !in setOf(301, 302, 303, 307, 308) || location.isNullOrBlank()) {
                return connection
            }
            // it reaches 10 on the eleventh request, so a redirect at that point throws instead of
            // following.
            if (it >= MAX_REDIRECTS) {
                connection.disconnect()
                throw IllegalStateException("Too many stream redirects")
            }
            val nextUrl = URL(url, location)
            // The host check compares against the current hop, not the original host.
            if (!nextUrl.host.equals(url.host, ignoreCase = true)) forwardedCookie = null
            connection.disconnect()
            url = nextUrl
        }
        // Each final pass either returns or throws; this line only satisfies the compiler after
        // repeat.
        throw IllegalStateException("Could not open stream")
    }

    private fun copyResponseHeader(
        connection: HttpURLConnection,
        response: Response,
        name: String
    ) {
        connection.getHeaderField(name)?.takeIf { it.isNotBlank() }?.let {
            response.addHeader(name, it)
        }
    }

    private fun addTrace(message: String) {
        synchronized(trace) {
            // Evicts the oldest entries to stay under the cap, and cuts each message to 1000
            // characters.
            while (trace.size >= MAX_TRACE_LINES) trace.removeFirst()
            trace.addLast(message.take(1_000))
        }
    }

    private fun safeUrl(value: String): String = runCatching {
        val parsed = URL(value)
        val pathMarker = if (parsed.path.contains("failed_opening", ignoreCase = true)) {
            "/failed_opening"
        } else {
            ""
        }
        "${parsed.protocol}://${parsed.host}$pathMarker"
    }.getOrDefault("[invalid-url]")

    private class DisconnectingInputStream(
        input: InputStream,
        private val connection: HttpURLConnection
    ) : FilterInputStream(input) {
        override fun close() {
            try {
                super.close()
            } finally {
                // The disconnect sits in finally, so it runs even when closing the wrapped stream
                // throws.
                connection.disconnect()
            }
        }
    }
}
