/*
 * Checks the listed order, the durations stored at launch, the bookkeeping of NEU badges online
 * and offline, and the two feed helpers. It calls toDurationMs directly, and fetchRssFeed against
 * the running feed server.
 */
package com.example.kamehamehapodcast

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The feed, its durations and the NEU badges. */
class FeedTest : AppTest() {
    /**
     * url(n) builds the test feed's enclosure URLs. week is 604,800,000 ms.
     */
    private val url = { n: Int -> "https://podcast-feed.example/ep.mp3?folge=$n" }
    private val week = 7L * 24 * 60 * 60 * 1000

    @Test
    fun theFeedIsListedInOrderWithItsDurationsStored() {
        launchApp()
        assertEquals(feedTitles, compose.shownTitles())
        // Bergfest's 1:02:05 gives ((1·60+2)·60+5)·1000 = 3,725,000 ms, which the list shows again
        // as "1:02:05".
        assertEquals(3_725_000, prefs.getInt("duration:Bergfest", 0))
        assertEquals(2_730_000, prefs.getInt("duration:Zugabe", 0))
        assertEquals(300_000, prefs.getInt("duration:Auftakt", 0))
        compose.onNodeWithText("1:02:05").assertExists()
    }

    @Test
    fun unknownEpisodesAreBadgedForAWeekAndTheirUrlsRemembered() {
        // The time is taken before launch, so it bounds from below the deadline the app stores.
        val before = System.currentTimeMillis()
        // A badge stored at an earlier launch and not yet seen stays
        launchApp { putStringSet("known_episode_urls", setOf(url(3))); putLong("new_until:Bergfest", before + 60_000) }
        // folge=3 was stored as known beforehand, and after the launch all three URLs are known.
        assertEquals(setOf(url(1), url(2), url(3)), prefs.getStringSet("known_episode_urls", null))
        assertEquals(before + 60_000, prefs.getLong("new_until:Bergfest", 0))
        val until = prefs.getLong("new_until:Zugabe", 0)
        // The new deadline lies a week after launch. The extra minute allows for the time
        // launchApp takes.
        assertTrue(until - before in week..week + 60_000)
        assertTrue(prefs.contains("new_until:Auftakt"))
        // There are three badges: Bergfest's still-running stored one, plus the newly stored ones
        // of Zugabe and Auftakt.
        assertEquals(3, compose.onAllNodesWithText("NEU").fetchSemanticsNodes().size)
    }

    @Test
    fun offlineTheStoredBadgesComeBackAndGoOnceShown() {
        launchApp(online = false) {
            putLong("new_until:Zugabe", System.currentTimeMillis() + 60_000)
            putLong("new_until:Auftakt", System.currentTimeMillis() - 60_000)
        }
        // Offline there is no fetch. Zugabe's deadline lies ahead and Auftakt's has passed, so
        // only one badge shows.
        assertEquals(1, compose.onAllNodesWithText("NEU").fetchSemanticsNodes().size)
        // Leaving the list takes its rows off the screen: they have been seen.
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForIdle()
        // After leaving the list, no "new_until:" key is left, not even the expired one of
        // Auftakt.
        assertTrue(prefs.all.keys.none { it.startsWith("new_until:") })
    }

    @Test
    fun durationTextsInEachFormAndOtherwiseZero() {
        assertEquals(3_725_000, toDurationMs("1:02:05"))
        assertEquals(2_730_000, toDurationMs("45:30"))
        // Surrounding spaces are trimmed, so " 300 " is 300 s.
        assertEquals(300_000, toDurationMs(" 300 "))
        // An empty text splits into one empty part, which toIntOrNull turns into null, so the
        // result is 0.
        assertEquals(0, toDurationMs(""))
        assertEquals(0, toDurationMs("12 min"))
        // Four parts exceed h:mm:ss, so the result is 0.
        assertEquals(0, toDurationMs("1:00:00:00"))
    }

    @Test
    fun aFailingFeedAddressThrows() {
        // The server must run even though no app is launched. fetchRssFeed turns the unsuccessful
        // response into an IOException.
        FeedHost.start()
        assertThrows(IOException::class.java) {
            runBlocking { fetchRssFeed(context, "https://podcast-feed.example/missing.rss") }
        }
    }
}
