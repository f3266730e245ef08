/*
 * Drives the episode list through the Compose test rule inherited from AppTest: each test launches
 * the app, clicks controls found by their German texts or content descriptions, and compares the
 * visible titles with an expected order. sortBy wraps the sort menu's two clicks in a bounded wait
 * because the new order arrives late. The filter test also reads the shared preferences back, and
 * the drawer test presses back through the activity to leave first the drawer and then the
 * settings page.
 */
package com.example.kamehamehapodcast

import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sorting, search, the downloaded-only filter, the drawer and back. */
class ListTest : AppTest() {
    /** The app sorts off the main thread, so the new order shows a little after the click. */
    private fun sortBy(label: String, expected: List<String>) {
        compose.onNodeWithContentDescription("Sortieren").performClick()
        compose.onNodeWithText(label).performClick()
        // runCatching swallows the timeout of waitUntil, so a list that never reaches the expected
        // order fails on the assertEquals below, with both lists in the message, instead of a bare
        // timeout.
        runCatching { compose.waitUntil(5_000) { compose.shownTitles() == expected } }
        assertEquals(expected, compose.shownTitles())
    }

    @Test
    fun theSortMenuReorders() {
        launchApp()
        sortBy("A → Z", listOf("Auftakt", "Bergfest", "Zugabe"))
        sortBy("Z → A", listOf("Zugabe", "Bergfest", "Auftakt"))
        sortBy("Alt → Neu", listOf("Auftakt", "Zugabe", "Bergfest"))
        // Alt → Neu gives Auftakt, Zugabe, Bergfest, so newest first is Bergfest, Zugabe, Auftakt,
        // which is the order feedTitles must hold for this step to pass.
        sortBy("Neu → Alt", feedTitles)
    }

    @Test
    fun searchFiltersByTitleOrDescriptionAndClosingClearsIt() {
        launchApp()
        compose.onNodeWithContentDescription("Suchen").performClick()
        // None of the three titles contains "hörer", so Zugabe can only match through its other
        // text.
        compose.onNodeWithText("Suchen…").performTextInput("hörer")
        compose.waitForIdle()
        assertEquals(listOf("Zugabe"), compose.shownTitles())
        compose.onNodeWithContentDescription("Suche schließen").performClick()
        compose.waitForIdle()
        assertEquals(feedTitles, compose.shownTitles())
        compose.onNodeWithContentDescription("Suchen").performClick()
        // Reopening the search must show an empty field: the query typed before must not survive
        // closing.
        assertTrue(compose.texts().none { it == "hörer" })
    }

    @Test
    fun theDownloadedOnlyFilterShowsDownloadedEpisodesAndPersists() {
        // Only Zugabe is marked downloaded, so the filter should leave exactly that row.
        launchApp { putBoolean("downloaded:Zugabe", true) }
        compose.onNodeWithContentDescription("Filter Download").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Zugabe"), compose.shownTitles())
        assertTrue(prefs.getBoolean("filter_downloaded_only", false))
        compose.onNodeWithContentDescription("Filter Download").performClick()
        compose.waitForIdle()
        assertEquals(feedTitles, compose.shownTitles())
        // The read defaults to true, so this passes only if switching the filter off writes false
        // rather than removing the key.
        assertEquals(false, prefs.getBoolean("filter_downloaded_only", true))
    }

    @Test
    fun theDrawerOpensTheSettingsAndBackClosesItThenReturns() {
        val scenario = launchApp()
        // Back is sent through the activity's OnBackPressedDispatcher, so whatever back callbacks
        // the app registered receive it; waitForIdle lets the screen settle before the next check.
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("Einstellungen").assertExists()
        back()
        compose.onNodeWithText("Einstellungen").assertIsNotDisplayed()
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Dunkles Design").assertExists()
        back()
        // The second back leaves the settings page for the list, which still shows every title in
        // feed order.
        compose.onNodeWithText("Episoden").assertExists()
        assertEquals(feedTitles, compose.shownTitles())
    }
}
