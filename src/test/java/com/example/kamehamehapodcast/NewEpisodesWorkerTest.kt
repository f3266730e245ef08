/*
 * Runs NewEpisodesWorker directly under Robolectric and reads the notifications it posts from the
 * shadow notification manager. Before each test two episode URLs are stored as known, so the feed
 * holds one episode the worker has not seen. One test checks that this episode is notified once
 * across two runs; the other that turning notifications off posts nothing while the work still
 * succeeds.
 */
package com.example.kamehamehapodcast

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background check for new episodes. */
@RunWith(RobolectricTestRunner::class)
class NewEpisodesWorkerTest {
    private val notifications get() =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Builds a fresh worker for each call and runs doWork synchronously, so a second call sees the
     * preferences the first run left behind.
     */
    private fun run() = runBlocking { TestListenableWorkerBuilder<NewEpisodesWorker>(context).build().doWork() }

    @Before
    fun knowTwoEpisodes() {
        FeedHost.start()
        // commit writes synchronously, so the known set is stored before the worker reads it.
        prefs.edit().putStringSet(
            "known_episode_urls",
            setOf("https://podcast-feed.example/ep.mp3?folge=3", "https://podcast-feed.example/ep.mp3?folge=2")
        ).commit()
    }

    @Test
    fun anUnknownEpisodeIsNotifiedOnce() {
        assertEquals(ListenableWorker.Result.success(), run())
        // Auftakt is the only title notified, so it is the episode whose URL is not among the two
        // stored.
        assertEquals(listOf("Auftakt"), notifications.map { it.extras.getString("android.text") })
        assertEquals(R.drawable.ic_notification, notifications.single().smallIcon.resId)
        assertEquals(2, prefs.getStringSet("known_episode_urls", null)!!.size)
        assertEquals(ListenableWorker.Result.success(), run())
        // Still one notification after the second run: the episode already notified must not be
        // notified again.
        assertEquals(1, notifications.size)
    }

    @Test
    fun nothingIsNotifiedWhileNotificationsAreOff() {
        // With notify_new stored as false the worker still returns success but posts nothing.
        prefs.edit().putBoolean("notify_new", false).commit()
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(0, notifications.size)
    }
}
