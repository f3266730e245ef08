package com.example.kamehamehapodcast

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Jobs 9 to 11: playing an episode, autoplay of the next one, the player's controls. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The player's broadcasts, as they came. */
    private val heard = mutableListOf<Intent>()
    private val lastProgress get() = heard.last { it.action == "AUDIO_PROGRESS_UPDATE" }

    private fun listen() = ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent) { heard += intent }
    }, IntentFilter().apply {
        addAction("AUDIO_PROGRESS_UPDATE"); addAction("AUDIO_COMPLETED"); addAction("AUDIO_STOPPED")
    }, ContextCompat.RECEIVER_NOT_EXPORTED)

    private val services = mutableListOf<ServiceController<AudioPlayerService>>()
    private lateinit var app: ActivityScenario<MainActivity>

    private fun startService(start: Intent) =
        Robolectric.buildService(AudioPlayerService::class.java, start).create().startCommand(0, 1).also { services += it }

    private fun play(row: Int): ServiceController<AudioPlayerService> {
        compose.onAllNodesWithContentDescription("Abspielen")[row].performClick()
        compose.waitForIdle()
        return startService(shadowOf(context).nextStartedService)
    }

    // A player left running would keep the next test's main looper busy.
    @After
    fun stopThePlayers() {
        services.forEach { it.destroy() }
        app.close()
    }

    private fun prepared() = heard.any { it.getBooleanExtra("isPrepared", false) }

    @Test
    fun aPlayClickStartsTheServiceFromTheStoredPosition() {
        app = compose.launchApp { putInt("progress:Zugabe", 1_500) }
        listen()
        compose.onAllNodesWithContentDescription("Abspielen")[1].performClick()
        compose.waitForIdle()
        val start = shadowOf(context).nextStartedService
        assertEquals(AudioPlayerService::class.java.name, start.component!!.className)
        assertEquals("https://podcast-feed.example/ep.mp3?folge=2", start.getStringExtra("audioUrl"))
        assertEquals("Zugabe", start.getStringExtra("episodeTitle"))
        assertEquals(1_500, start.getIntExtra("startFrom", -1))
        compose.onNodeWithText("Spielt Zugabe").assertExists()

        startService(start)
        stepUntil { prepared() }
        // The file's real length is 3.06 s, not the feed's 45:30.
        assertTrue(prefs.getInt("duration:Zugabe", 0) in 2_900..3_200)
        assertEquals(1_500, lastProgress.getIntExtra("position", 0))
        stepUntil { prefs.getInt("progress:Zugabe", 0) > 2_000 }
    }

    @Test
    fun theNotificationsActionsAndSeekMoveThePlayer() {
        app = compose.launchApp()
        listen()
        val service = play(1)
        stepUntil { prepared() }
        val duration = lastProgress.getIntExtra("duration", 0)
        var n = 1
        fun tap(label: String) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val action = shadowOf(nm).getNotification(1).actions.single { it.title == label }
            service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, ++n)
            stepUntil { true }
        }
        tap("15s zurück")
        assertEquals(0, lastProgress.getIntExtra("position", -1))
        tap("Pause")
        assertFalse(lastProgress.getBooleanExtra("isPlaying", true))
        service.withIntent(Intent("SEEK_TO").putExtra("seekTo", 1_000)).startCommand(0, ++n)
        stepUntil { true }
        assertEquals(1_000, lastProgress.getIntExtra("position", -1))
        tap("Play")
        assertTrue(lastProgress.getBooleanExtra("isPlaying", false))
        tap("15s vor")
        assertEquals(duration, heard.last { it.hasExtra("position") }.getIntExtra("position", -1))
        tap("Stop")
        assertEquals("AUDIO_STOPPED", heard.last().action)
    }

    private fun playToTheEnd(autoplay: Boolean) {
        app = compose.launchApp { putBoolean("autoplay_enabled", autoplay) }
        listen()
        val service = play(0)
        stepUntil { shadowOf(context).peekNextStartedService()?.action == "ACTION_SET_NEXT" }
        val next = shadowOf(context).nextStartedService
        assertEquals("Zugabe", next.getStringExtra("nextTitle"))
        service.withIntent(next).startCommand(0, 2)
        stepUntil { heard.any { it.action == "AUDIO_COMPLETED" } }
        assertEquals("Bergfest", heard.last { it.action == "AUDIO_COMPLETED" }.getStringExtra("episodeTitle"))
        stepUntil { !prefs.contains("progress:Bergfest") }
        repeat(20) { stepUntil { true } }
    }

    @Test
    fun withAutoplayTheNextEpisodeOfTheShownOrderFollows() {
        playToTheEnd(autoplay = true)
        stepUntil { heard.any { it.getStringExtra("episodeTitle") == "Zugabe" } }
        compose.onNodeWithText("Spielt Zugabe").assertExists()
    }

    @Test
    fun withoutAutoplayPlaybackStopsAtTheEnd() {
        playToTheEnd(autoplay = false)
        assertTrue(heard.none { it.getStringExtra("episodeTitle") == "Zugabe" })
    }

    @Test
    fun offlineAnEpisodeNotDownloadedIsRefused() {
        app = compose.launchApp(online = false)
        compose.onAllNodesWithContentDescription("Abspielen")[0].performClick()
        compose.onNodeWithText("Offline: \"Bergfest\" ist nicht heruntergeladen.").assertExists()
        assertNull(shadowOf(context).nextStartedService)
    }
}
