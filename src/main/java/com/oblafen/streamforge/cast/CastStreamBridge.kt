package com.oblafen.streamforge.cast

import com.oblafen.streamforge.playback.LocalStreamProxy
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

/**
 * Re-hosts a source stream on the LAN through LocalStreamProxy so a
 * Chromecast receiver fetches a plain, header-free HTTP URL from our
 * own server instead of the original source.
 */
class CastStreamBridge {
    private var proxy: LocalStreamProxy? = null
    private var preparedFor: String? = null

    /**
     * Returns a LAN-reachable URL for the receiver to fetch.
     * Re-uses the running proxy stream if nothing changed; otherwise
     * stops any previous stream and starts a new one.
     * Falls back to the original [url] if serving locally isn't possible
     * (e.g. no LAN address or the proxy fails to start).
     */
    fun prepare(url: String, headers: Map<String, String>): String {
        val clean = url.trim()
        val headerKey = headerKey(headers)
        val current = proxy
        // Reuse needs the same trimmed URL, the same header set and a live proxy.
        if (preparedFor == "$clean|$headerKey" && current != null) {
            val lan = lanIpv4()
            // The LAN address is looked up again on every call. A non-positive port falls through
            // to a full restart.
            if (lan != null && current.listeningPort > 0) {
                return "http://$lan:${current.listeningPort}/stream"
            }
        }
        // Always clears the old proxy first, so at most one stream is served.
        stop()
        val lan = lanIpv4() ?: return clean
        // Bind the proxy socket to the wildcard address so a Chromecast on the
        // same LAN can reach the port. The serving URL we hand to the receiver
        // still uses the LAN IPv4 discovered above.
        val p = LocalStreamProxy(clean, headers, bindAddress = "0.0.0.0")
        return runCatching { p.startProxy(lan) }
            .onSuccess {
                // Fields are set only after a successful start, so a failed start is never reused.
                proxy = p
                preparedFor = "$clean|$headerKey"
                return it
            }
            .getOrElse {
                // Stops the partly built proxy and hands the receiver the source URL instead.
                p.stop()
                return clean
            }
    }

    fun stop() {
        proxy?.stop()
        proxy = null
        preparedFor = null
    }

    companion object {
        /**
         * Returns the first IPv4 on an up, non-loopback interface, skipping link-local addresses.
         * Enumeration errors yield null.
         */
        fun lanIpv4(): String? =
            runCatching { NetworkInterface.getNetworkInterfaces()?.toList().orEmpty() }
                .getOrDefault(emptyList())
                .asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { runCatching { it.inetAddresses.toList() }.getOrDefault(emptyList()).asSequence() }
                .filterIsInstance<Inet4Address>()
                .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress }
                .map { it.hostAddress }
                .firstOrNull()

        /**
         * Entries are sorted by lowercased name so map order never changes the key. Values stay
         * case-sensitive.
         */
        private fun headerKey(headers: Map<String, String>): String =
            headers.entries
                .sortedBy { it.key.lowercase(Locale.ROOT) }
                .joinToString("\u0001") { "${it.key}=${it.value}" }
    }
}
