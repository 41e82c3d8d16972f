// Stand-in for the Cast framework (com.google.android.gms.cast.framework.CastSession): a session with the pretend
// receiver device.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient

class CastSession internal constructor(
    val sessionId: String,
    val castDevice: CastDevice?,
    val remoteMediaClient: RemoteMediaClient?,
)
