// Stand-in for the Cast framework (com.google.android.gms.cast.framework.SessionManager): starts and ends the one
// session with the pretend receiver device and tells the listeners on the main thread, as the framework does.
package com.google.android.gms.cast.framework

import android.os.Handler
import android.os.Looper
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SessionManager internal constructor(private val deviceName: String) {
    private val listeners = CopyOnWriteArrayList<SessionManagerListener<CastSession>>()
    private val main = Handler(Looper.getMainLooper())

    var currentCastSession: CastSession? = null
        private set

    /** Told when the session ends (CastContext leaves the device's route). */
    internal var onSessionGone: () -> Unit = {}

    fun addSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners.addIfAbsent(listener)
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<CastSession>, sessionClass: Class<CastSession>) {
        listeners.remove(listener)
    }

    /** Connects to the pretend receiver (what choosing the device in the route chooser does). */
    fun startSession() {
        if (currentCastSession != null) return
        val session = CastSession(UUID.randomUUID().toString(), CastDevice(deviceName), RemoteMediaClient())
        currentCastSession = session
        main.post {
            listeners.forEach { it.onSessionStarting(session) }
            listeners.forEach { it.onSessionStarted(session, session.sessionId) }
        }
    }

    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        currentCastSession = null
        if (stopCasting) session.remoteMediaClient?.stop()
        main.post {
            listeners.forEach { it.onSessionEnding(session) }
            listeners.forEach { it.onSessionEnded(session, 0) }
            onSessionGone()
        }
    }
}
