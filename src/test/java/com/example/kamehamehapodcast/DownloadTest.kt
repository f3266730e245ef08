/*
 * Drives the launched app through its row controls and checks what reaches Robolectric's
 * DownloadManager, the started player service and the "progress" preferences. Each test calls
 * launchApp, clicks a control found by its content description, waits for Compose to settle, then
 * asserts on shadows, stored keys and the nodes shown.
 */
package com.example.kamehamehapodcast

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Downloading an episode, playing the download, resetting one episode. */
class DownloadTest : AppTest() {
    @Test
    fun aDownloadIsEnqueuedShownBusyAndMarkedOnceComplete() {
        launchApp()
        // Index 0 is the first row in feed order, "Bergfest", whose enclosure in the test feed
        // ends in folge=3.
        compose.onAllNodesWithContentDescription("Herunterladen")[0].performClick()
        compose.waitForIdle()
        val dm = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        val id = 0L // Robolectric's first download id
        val request = shadowOf(dm.getRequest(id))
        assertEquals(Uri.parse("https://podcast-feed.example/ep.mp3?folge=3"), request.uri)
        assertEquals(Uri.fromFile(episodeFile(context, "Bergfest")), request.destination)
        assertEquals("Bergfest", request.title)
        // Between enqueueing and completion, the row shows an indeterminate spinner instead of a
        // download button.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()

        // The completion broadcast carries the enqueued id. After it, the row must be stored as
        // downloaded, show the check icon and lose its spinner.
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        compose.waitForIdle()
        assertTrue(prefs.getBoolean("downloaded:Bergfest", false))
        compose.onNodeWithContentDescription("Heruntergeladen").assertExists()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
    }

    @Test
    fun offlineADownloadedEpisodePlaysFromItsFile() {
        // The file exists before launch, so episodeFile finds it and playback takes the file
        // instead of the network.
        val file = episodeFile(context, "Zugabe").apply { parentFile!!.mkdirs(); writeText("mp3") }
        launchApp(online = false) { putBoolean("downloaded:Zugabe", true) }
        // Index 1 is "Zugabe", the second row in feed order.
        compose.onAllNodesWithContentDescription("Abspielen")[1].performClick()
        compose.waitForIdle()
        val started = shadowOf(context).nextStartedService
        assertEquals(Uri.fromFile(file).toString(), started.getStringExtra("audioUrl"))
    }

    @Test
    fun resettingAnEpisodeRemovesItsPositionAndDuration() {
        // Only "Zugabe" has a stored position, so exactly one reset button exists. A single-node
        // lookup would fail if there were more.
        launchApp { putInt("progress:Zugabe", 2_000) }
        compose.onNodeWithContentDescription("Zurücksetzen").performClick()
        compose.waitForIdle()
        assertFalse(prefs.contains("progress:Zugabe"))
        assertFalse(prefs.contains("duration:Zugabe"))
        compose.onNodeWithContentDescription("Zurücksetzen").assertDoesNotExist()
    }
}
