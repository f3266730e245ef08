/*
 * The background check for new episodes: fetches the feed and notifies each episode the app has
 * not seen yet, once.
 */
package com.example.kamehamehapodcast

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/**
 * Reads its switch and both URL sets from the same "progress" preferences the app uses. It returns
 * success when it is switched off, when notifications are blocked, or when nothing is new. It
 * returns retry when the feed cannot be fetched.
 */
class NewEpisodesWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * "known_episode_urls" stays the app's to update at launch, so the app still badges these
     * episodes. The URLs already notified are kept under "notified_episode_urls".
     */
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("progress", Context.MODE_PRIVATE)
        // "notify_new" counts as on until it is stored as false.
        if (!prefs.getBoolean("notify_new", true) ||
            !NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
        ) return Result.success()

        val episodes = try {
            fetchRssFeed(applicationContext, "https://podcast-feed.example/feed.rss")
        } catch (e: Exception) {
            // Any failure in fetching or parsing asks WorkManager to retry, and nothing is
            // written.
            return Result.retry()
        }
        val known = prefs.getStringSet("known_episode_urls", emptySet()) ?: emptySet()
        val notified = (prefs.getStringSet("notified_episode_urls", emptySet()) ?: emptySet()).toMutableSet()
        // An episode counts as fresh only if its URL is in neither set. An episode the app already
        // recorded at launch is therefore never notified.
        val fresh = episodes.filter { it.mp3Url !in known && it.mp3Url !in notified }
        if (fresh.isEmpty()) return Result.success()

        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Neue Episoden", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // A single PendingIntent opening MainActivity is shared by every notification of this run.
        val open = PendingIntent.getActivity(
            applicationContext, 0, Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The notification id comes from the URL's hashCode, so the same URL always gets the same
        // id.
        fresh.forEach { ep ->
            nm.notify(
                ep.mp3Url.hashCode(),
                NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Neue Episode")
                    .setContentText(ep.title)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
            )
            notified.add(ep.mp3Url)
        }
        // The grown set is written once, after all notifications are posted.
        prefs.edit().putStringSet("notified_episode_urls", notified).apply()
        return Result.success()
    }

    companion object {
        private const val CHANNEL_ID = "new_episodes_channel"

        /** Runs the check once, now. */
        fun forceSync(context: Context) {
            // Each call enqueues another one-time request. Calls are not merged.
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequestBuilder<NewEpisodesWorker>().build())
        }
    }
}
