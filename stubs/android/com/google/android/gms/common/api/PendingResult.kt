// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult): the pretend receiver applies
// each command at once, so the result is ready when handed out.
package com.google.android.gms.common.api

import java.util.concurrent.TimeUnit

class PendingResult<R>(private val result: R) {
    fun await(time: Long, unit: TimeUnit): R = result
}
