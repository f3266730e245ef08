/*
 * Opens the settings page from the drawer, after seeding preferences through openSettings, then
 * flips switches and presses buttons and checks what they leave in the preferences and in
 * WorkManager. The unique work rss_check_work is enqueued at start, and its state follows the
 * notifications switch. The last test wipes every preference from the overflow menu.
 */
package com.example.kamehamehapodcast

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The settings page and its overflow menu. */
class SettingsTest : AppTest() {
    /**
     * stored runs on the preferences editor before launch, to seed values for the test.
     */
    private fun openSettings(stored: android.content.SharedPreferences.Editor.() -> Unit = {}) {
        launchApp(stored = stored)
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForIdle()
    }

    /**
     * get blocks on the future, and single fails if the unique work has no entry or more than one.
     */
    private fun rssWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("rss_check_work").get().single().state

    @Test
    fun eachSwitchStoresItsSettingAndNotificationsSwitchTheCheck() {
        openSettings()
        assertEquals(WorkInfo.State.ENQUEUED, rssWork())
        val switches = compose.onAllNodes(isToggleable())
        (0..2).forEach { switches[it].performClick() }
        compose.waitForIdle()
        assertFalse(prefs.getBoolean("autoplay_enabled", true))
        assertFalse(prefs.getBoolean("dark_mode", true))
        assertFalse(prefs.getBoolean("notify_new", true))
        // Turning notifications off cancels the periodic check, and turning them back on enqueues
        // it again.
        assertEquals(WorkInfo.State.CANCELLED, rssWork())
        switches[2].performClick()
        compose.waitForIdle()
        assertTrue(prefs.getBoolean("notify_new", false))
        assertEquals(WorkInfo.State.ENQUEUED, rssWork())
    }

    @Test
    fun theButtonsClearProgressResetBadgesAndSyncNow() {
        // The mark lies one minute in the future, so it is still active when the reset runs.
        openSettings { putLong("new_until:Gestern", System.currentTimeMillis() + 60_000) }
        assertTrue(prefs.contains("new_until:Gestern"))
        // performScrollTo brings each button on screen before the click, since it may lie below
        // the visible part of the page.
        compose.onNodeWithText("NEU-Markierungen zurücksetzen").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(prefs.all.keys.none { it.startsWith("new_until:") })
        // The reset removes only the new_until marks; the set of known URLs stays.
        assertTrue(prefs.contains("known_episode_urls"))

        compose.onNodeWithText("Fortschritt löschen").performScrollTo().performClick()
        compose.waitForIdle()
        // Clearing progress removes the stored durations as well.
        assertTrue(prefs.all.keys.none { it.startsWith("duration:") })

        compose.onNodeWithText("Jetzt synchronisieren").performScrollTo().performClick()
        // The periodic check carries the same tag and stays enqueued.
        compose.waitUntil(5_000) {
            WorkManager.getInstance(context).getWorkInfosByTag(NewEpisodesWorker::class.java.name).get()
                .any { it.state == WorkInfo.State.SUCCEEDED }
        }
    }

    @Test
    fun clearAllFromTheOverflowMenuEmptiesThePreferences() {
        // A seeded progress value gives the wipe something to remove.
        openSettings { putInt("progress:Zugabe", 5_000) }
        compose.onNodeWithContentDescription("Mehr").performClick()
        compose.onNodeWithText("Alles löschen").performClick()
        compose.waitForIdle()
        assertTrue(prefs.all.isEmpty())
        // After the action the menu is closed, so its item is gone from the tree.
        compose.onNodeWithText("Alles löschen").assertDoesNotExist()
    }
}
