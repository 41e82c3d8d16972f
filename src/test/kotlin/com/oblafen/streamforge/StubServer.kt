package com.oblafen.streamforge

import stubserver.AllowPatch
import stubserver.ReplacementServer

/** Starts the replacement server once per test JVM, on the tests' own loopback address. */
object StubServer {
    fun ensureStarted() = synchronized(System.getProperties()) {
        if (System.getProperty("stub.started") == null) {
            AllowPatch.install()
            ReplacementServer.start(System.getProperty("stub.address", "127.0.0.3"))
            System.setProperty("stub.started", "true")
        }
    }
}
