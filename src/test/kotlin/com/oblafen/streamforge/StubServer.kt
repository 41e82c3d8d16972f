package com.oblafen.streamforge

import org.robolectric.shadows.ShadowServiceManager
import stubserver.AllowPatch
import stubserver.ReplacementServer

/**
 * Starts the replacement server once per test JVM, on the tests' own loopback address. The device has no
 * system credential service (Robolectric's does nothing), so passkeys go to the manifest's stand-in provider.
 */
object StubServer {
    fun ensureStarted() = synchronized(System.getProperties()) {
        ShadowServiceManager.setServiceAvailability("credential", false)
        if (System.getProperty("stub.started") == null) {
            AllowPatch.install()
            ReplacementServer.start(System.getProperty("stub.address", "127.0.0.3"))
            System.setProperty("stub.started", "true")
        }
    }
}
