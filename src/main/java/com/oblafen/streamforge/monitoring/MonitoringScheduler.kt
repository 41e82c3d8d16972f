/*
 * Keeps the content-monitor WorkManager jobs in step with two preferences. When either preference
 * is on, it queues a one-off run and an hourly periodic run of ContentMonitorWorker, both needing
 * a network connection. When both are off, it cancels both unique works, so calling sync after any
 * preference change is enough.
 */
package com.oblafen.streamforge.monitoring

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object MonitoringScheduler {
    private const val PERIODIC_NAME = "streamforge_content_monitor"
    private const val IMMEDIATE_NAME = "streamforge_content_monitor_now"

    fun sync(context: Context) {
        val preferences = context.getSharedPreferences("streamforge_library", Context.MODE_PRIVATE)
        // Missing keys read as true, so monitoring is scheduled until both switches have been
        // turned off explicitly.
        val enabled = preferences.getBoolean("episode_tracking_enabled", true) ||
                preferences.getBoolean("rd_alerts_enabled", true)
        val workManager = WorkManager.getInstance(context)
        if (!enabled) {
            workManager.cancelUniqueWork(PERIODIC_NAME)
            workManager.cancelUniqueWork(IMMEDIATE_NAME)
            return
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val immediate = OneTimeWorkRequestBuilder<ContentMonitorWorker>()
            .setConstraints(constraints)
            .build()
        // REPLACE cancels an unfinished immediate run and enqueues this one, so each sync call
        // leads to a fresh check.
        workManager.enqueueUniqueWork(IMMEDIATE_NAME, ExistingWorkPolicy.REPLACE, immediate)
        val periodic = PeriodicWorkRequestBuilder<ContentMonitorWorker>(1, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        // UPDATE applies the new request to existing periodic work without resetting its schedule,
        // so repeated sync calls do not keep pushing the next hourly run back.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodic
        )
    }
}
