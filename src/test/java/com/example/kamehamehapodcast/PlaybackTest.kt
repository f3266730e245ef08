/*
 * Plays episodes through AudioPlayerService, which the test builds itself with Robolectric from
 * the start intent the UI sent. The service is observed through the broadcasts it sends, collected
 * in order by the receiver listen registers, and through the preferences it writes. Clicks in the
 * UI leave as started-service intents that the test pops from the shadow context, while commands
 * to a running service go in through startCommand with rising start ids. Every controller made is
 * kept in services and destroyed after each test.
 */
package com.example.kamehamehapodcast

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Playing an episode, autoplay of the next one, the player's controls. */
class PlaybackTest : AppTest() {
    /** The player's broadcasts, as they came. */
    private val heard = mutableListOf<Intent>()
    /**
     * The latest progress broadcast; last throws if none has arrived yet, so it is read only after
     * the player has reported.
     */
    private val lastProgress get() = heard.last { it.action == "AUDIO_PROGRESS_UPDATE" }

    /**
     * Only the three player actions are received, and each intent is appended in arrival order,
     * which send in the notification test relies on to find the reply to its own command.
     */
    private fun listen() = ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent) { heard += intent }
    }, IntentFilter().apply {
        addAction("AUDIO_PROGRESS_UPDATE"); addAction("AUDIO_COMPLETED"); addAction("AUDIO_STOPPED")
    }, ContextCompat.RECEIVER_NOT_EXPORTED)

    // The player plays on while the looper's clock moves in 100 ms steps, and Robolectric's audio
    // track counts what is written to it as played, so the first position it reports can lie a
    // little past its start.
    private fun startsAt(position: Int, intent: Intent) = intent.getIntExtra("position", -1) in position..position + 400

    /**
     * Every controller createService makes is kept here so stopThePlayers can destroy it.
     */
    private val services = mutableListOf<ServiceController<AudioPlayerService>>()

    /**
     * create runs only onCreate; the start command is left to the caller.
     */
    private fun createService(start: Intent) =
        Robolectric.buildService(AudioPlayerService::class.java, start).create().also { services += it }

    // The start command runs without idling the main looper, so the player can't be ready before
    // the next command comes.
    private fun play(row: Int): ServiceController<AudioPlayerService> {
        // row indexes the play buttons in screen order; in the default order row 0 is Bergfest and
        // row 1 is Zugabe.
        compose.onAllNodesWithContentDescription("Abspielen")[row].performClick()
        compose.waitForIdle()
        val start = shadowOf(context).nextStartedService
        // This first command uses start id 1, so later commands in a test use ids from 2 up.
        return createService(start).also { it.get().onStartCommand(start, 0, 1) }
    }

    // A player left running would keep the next test's main looper busy.
    @After
    fun stopThePlayers() = services.forEach { it.destroy() }

    /**
     * The player counts as prepared once any broadcast has carried isPrepared true.
     */
    private fun prepared() = heard.any { it.getBooleanExtra("isPrepared", false) }

    @Test
    fun aPlayClickStartsTheServiceFromTheStoredPosition() {
        // A stored progress of 1500 ms for Zugabe should become the startFrom of the play click.
        launchApp { putInt("progress:Zugabe", 1_500) }
        listen()
        compose.onAllNodesWithContentDescription("Abspielen")[1].performClick()
        compose.waitForIdle()
        // nextStartedService pops the intent, so it can be read only once.
        val start = shadowOf(context).nextStartedService
        assertEquals(AudioPlayerService::class.java.name, start.component!!.className)
        assertEquals("https://podcast-feed.example/ep.mp3?folge=2", start.getStringExtra("audioUrl"))
        assertEquals("Zugabe", start.getStringExtra("episodeTitle"))
        assertEquals(1_500, start.getIntExtra("startFrom", -1))
        compose.onNodeWithText("Spielt Zugabe").assertExists()

        createService(start).startCommand(0, 1)
        stepUntil { prepared() }
        // The file's real length is 3.06 s, not the feed's 45:30.
        assertTrue(prefs.getInt("duration:Zugabe", 0) in 2_900..3_200)
        assertTrue(startsAt(1_500, lastProgress))
        // Waits until the stored progress passes 2000 ms, about half a second past the start,
        // which shows that playback runs and saves progress as it goes.
        stepUntil { prefs.getInt("progress:Zugabe", 0) > 2_000 }

        // The playing row's own controls go to the service.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(500f) }
        compose.onNodeWithContentDescription("Pause").performClick()
        // generateSequence stops at the first null, so this drains every intent the UI has started
        // since; the seek is among them and the pause comes last.
        val sent = generateSequence { shadowOf(context).nextStartedService }.toList()
        // The slider's 500f arrives as seekTo 500, so the slider works in milliseconds.
        assertEquals(500, sent.single { it.action == "SEEK_TO" }.getIntExtra("seekTo", -1))
        assertEquals("ACTION_PAUSE", sent.last().action)
    }

    @Test
    fun theNotificationsActionsAndSeekMoveThePlayer() {
        launchApp { putInt("progress:Zugabe", 1_500) }
        listen()
        val service = play(1)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Start ids for the commands below; play used 1, so the first ++n gives 2.
        var n = 1
        // The first broadcast the service sends for the intent
        fun send(intent: Intent): Intent {
            // The list's size before the command marks where the reply starts, so earlier
            // broadcasts are not taken for it.
            val from = heard.size
            service.withIntent(intent).startCommand(0, ++n)
            stepUntil { heard.size > from }
            return heard[from]
        }
        fun tap(label: String): Intent {
            // Notification 1's action is found by its title, and the intent saved in its
            // PendingIntent is replayed as a start command, the way a tap would deliver it.
            val action = shadowOf(nm).getNotification(1).actions.single { it.title == label }
            return send(shadowOf(action.actionIntent).savedIntent)
        }
        // Play while it loads leaves it to start from the stored position
        assertTrue(startsAt(1_500, tap("Play")))
        // The file's length as the player reports it; a skip forward past the end must stop here.
        val duration = lastProgress.getIntExtra("duration", 0)
        // From about 1500 ms, a 15 s skip back is clamped to 0.
        assertEquals(0, tap("15s zurück").getIntExtra("position", -1))
        assertFalse(tap("Pause").getBooleanExtra("isPlaying", true))
        // A seek while paused is answered at exactly 1000 ms.
        assertEquals(1_000, send(Intent("SEEK_TO").putExtra("seekTo", 1_000)).getIntExtra("position", -1))
        assertTrue(tap("Play").getBooleanExtra("isPlaying", false))
        // From 1000 ms a 15 s skip forward passes the roughly 3 s end, so the reported position
        // equals the duration.
        assertEquals(duration, tap("15s vor").getIntExtra("position", -1))
        assertEquals("AUDIO_STOPPED", tap("Stop").action)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(shadowOf(nm).getNotification(1))
    }

    @Test
    fun aSeekWhileLoadingIsMadeOnceReady() {
        launchApp()
        listen()
        // The seek to 1000 ms goes in before the player is ready, and the first prepared broadcast
        // must already report a position near it.
        play(1).withIntent(Intent("SEEK_TO").putExtra("seekTo", 1_000)).startCommand(0, 2)
        stepUntil { prepared() }
        assertTrue(startsAt(1_000, heard.first { it.getBooleanExtra("isPrepared", false) }))
    }

    /**
     * Plays row 0, Bergfest, with autoplay stored as given, forwards the app's ACTION_SET_NEXT
     * (naming Zugabe) to the service, and waits for Bergfest to complete and its progress key to
     * be removed. The 20 extra steps leave time for a following episode to start, so the
     * no-autoplay test can see that none did.
     */
    private fun playToTheEnd(autoplay: Boolean) {
        launchApp { putBoolean("autoplay_enabled", autoplay) }
        listen()
        val service = play(0)
        // peek leaves the intent queued for the pop on the next line.
        stepUntil { shadowOf(context).peekNextStartedService()?.action == "ACTION_SET_NEXT" }
        val next = shadowOf(context).nextStartedService
        assertEquals("Zugabe", next.getStringExtra("nextTitle"))
        service.withIntent(next).startCommand(0, 2)
        stepUntil { heard.any { it.action == "AUDIO_COMPLETED" } }
        assertEquals("Bergfest", heard.last { it.action == "AUDIO_COMPLETED" }.getStringExtra("episodeTitle"))
        stepUntil { !prefs.contains("progress:Bergfest") }
        repeat(20) { step() }
    }

    @Test
    fun withAutoplayTheNextEpisodeOfTheShownOrderFollows() {
        playToTheEnd(autoplay = true)
        // Zugabe follows Bergfest because it is next in the shown order Bergfest, Zugabe, Auftakt.
        stepUntil { heard.any { it.getStringExtra("episodeTitle") == "Zugabe" } }
        compose.onNodeWithText("Spielt Zugabe").assertExists()
    }

    @Test
    fun withoutAutoplayPlaybackStopsAtTheEnd() {
        playToTheEnd(autoplay = false)
        // The next title was still handed to the service, yet with autoplay off no broadcast names
        // Zugabe.
        assertTrue(heard.none { it.getStringExtra("episodeTitle") == "Zugabe" })
    }

    @Test
    fun offlineAnEpisodeNotDownloadedIsRefused() {
        // Offline, with no episode marked downloaded, the play click on Bergfest shows the refusal
        // and starts no service.
        launchApp(online = false)
        compose.onAllNodesWithContentDescription("Abspielen")[0].performClick()
        compose.onNodeWithText("Offline: \"Bergfest\" ist nicht heruntergeladen.").assertExists()
        assertNull(shadowOf(context).nextStartedService)
    }
}
