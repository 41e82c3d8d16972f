/*
 * Schedules SocialNotificationWorker twice: once right away and again every 15 minutes, with both
 * runs waiting for a network connection. Unique work names keep one copy of each, so sync can be
 * called as often as needed.
 */
package com.oblafen.streamforge.social

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SocialNotificationScheduler {
  private const val PERIODIC_NAME = "streamforge_social_notifications"
  private const val IMMEDIATE_NAME = "streamforge_social_notifications_now"

  fun sync(context: Context) {
    val constraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build()
    val workManager = WorkManager.getInstance(context)
    // REPLACE cancels any queued immediate run and queues a new one, so the latest call always
    // triggers a fresh fetch.
    workManager.enqueueUniqueWork(
      IMMEDIATE_NAME,
      ExistingWorkPolicy.REPLACE,
      OneTimeWorkRequestBuilder<SocialNotificationWorker>()
        .setConstraints(constraints)
        .build()
    )
    // UPDATE keeps the existing periodic schedule and only refreshes its request; 15 minutes is
    // WorkManager's minimum interval.
    workManager.enqueueUniquePeriodicWork(
      PERIODIC_NAME,
      ExistingPeriodicWorkPolicy.UPDATE,
      PeriodicWorkRequestBuilder<SocialNotificationWorker>(15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()
    )
  }
}
