/*
 * Posts social notifications for the active profile as system notifications. doWork reads the
 * profile id from shared preferences and loads notifications through SocialClient. It then makes
 * sure the channel exists, shows each notification and reports their ids as delivered. A sign-in
 * failure ends the run as success, and other load failures ask for a retry.
 */
package com.oblafen.streamforge.social

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.oblafen.streamforge.MainActivity
import com.oblafen.streamforge.R

class SocialNotificationWorker(
  appContext: Context,
  params: WorkerParameters
) : CoroutineWorker(appContext, params) {
  override suspend fun doWork(): Result {
    // With no active profile saved there is nothing to fetch, so the run succeeds rather than
    // retrying.
    val activeProfile = applicationContext
      .getSharedPreferences("streamforge_library", Context.MODE_PRIVATE)
      .getString("active_profile", null)
      ?: return Result.success()

    val client = SocialClient(applicationContext)
    val unhandled = client.loadNotifications(activeProfile, true)
    // A null value means the load failed. A sign-in error is final, so success stops retries,
    // while any other error returns retry and lets WorkManager back off.
    val notifications = unhandled.value ?: return if (unhandled.error == "Sign in required") {
      Result.success()
    } else {
      Result.retry()
    }
    if (notifications.isEmpty()) return Result.success()

    createChannel()
    notifications.forEach { showNotification(it) }
    // Ids are reported only after every notification has passed through showNotification.
    client.markNotificationsDelivered(activeProfile, notifications.map { it.id })

    return Result.success()
  }

  /**
   * Runs on each pass that has notifications; recreating an existing channel id keeps the settings
   * the user changed.
   */
  private fun createChannel() {
    val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Friend activity",
      NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "Friend requests and activity from connected profiles"
    }
    manager.createNotificationChannel(channel)
  }

  private fun showNotification(notification: SocialNotification) {
    // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant; without it the
    // notification is skipped silently.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      return
    }

    val intent = Intent(applicationContext, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Using the id's hash as the request code gives each notification its own PendingIntent
    // instead of one shared, overwritten entry.
    val pendingIntent = PendingIntent.getActivity(
      applicationContext,
      notification.id.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val title = when (notification.kind) {
      "collection_share_accepted" -> "Collection share accepted"
      "collection_collaborate_accepted" -> "Collaboration accepted"
      "collection_share" -> "Collection shared with you"
      "collection_collaborate" -> "Invite to collaborate"
      "rating" -> "Friend activity"
      "friend_accepted" -> "Friend request accepted"
      "friend_request" -> "New friend request"
      else -> "Cinemize update"
    }
    val openNotification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(R.drawable.cinemize_icon)
      .setContentTitle(title)
      .setContentText(notification.message)
      .setStyle(NotificationCompat.BigTextStyle().bigText(notification.message))
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build()

    // Reusing the hash as the notification id means a repeated id replaces the earlier
    // notification instead of adding another.
    NotificationManagerCompat.from(applicationContext)
      .notify(notification.id.hashCode(), openNotification)
  }

  private companion object {
    const val CHANNEL_ID = "streamforge_social"
  }
}
