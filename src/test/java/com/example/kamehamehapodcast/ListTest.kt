package com.example.kamehamehapodcast

import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5 to 8: sorting, search, the downloaded-only filter, the drawer and back. */
@RunWith(RobolectricTestRunner::class)
class ListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun sortBy(label: String) {
        compose.onNodeWithContentDescription("Sortieren").performClick()
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    @Test
    fun theSortMenuReorders() {
        compose.launchApp()
        sortBy("A → Z")
        assertEquals(listOf("Auftakt", "Bergfest", "Zugabe"), compose.shownTitles())
        sortBy("Z → A")
        assertEquals(listOf("Zugabe", "Bergfest", "Auftakt"), compose.shownTitles())
        sortBy("Alt → Neu")
        assertEquals(listOf("Auftakt", "Zugabe", "Bergfest"), compose.shownTitles())
        sortBy("Neu → Alt")
        assertEquals(feedTitles, compose.shownTitles())
    }

    @Test
    fun searchFiltersByTitleOrDescriptionAndClosingClearsIt() {
        compose.launchApp()
        compose.onNodeWithContentDescription("Suchen").performClick()
        compose.onNodeWithText("Suchen…").performTextInput("hörer")
        compose.waitForIdle()
        assertEquals(listOf("Zugabe"), compose.shownTitles())
        compose.onNodeWithContentDescription("Suche schließen").performClick()
        compose.waitForIdle()
        assertEquals(feedTitles, compose.shownTitles())
        compose.onNodeWithContentDescription("Suchen").performClick()
        assertTrue(compose.texts().none { it == "hörer" })
    }

    @Test
    fun theDownloadedOnlyFilterShowsDownloadedEpisodesAndPersists() {
        compose.launchApp { putBoolean("downloaded:Zugabe", true) }
        compose.onNodeWithContentDescription("Filter Download").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Zugabe"), compose.shownTitles())
        assertTrue(prefs.getBoolean("filter_downloaded_only", false))
        compose.onNodeWithContentDescription("Filter Download").performClick()
        compose.waitForIdle()
        assertEquals(feedTitles, compose.shownTitles())
        assertEquals(false, prefs.getBoolean("filter_downloaded_only", true))
    }

    @Test
    fun theDrawerOpensTheSettingsAndBackClosesItThenReturns() {
        val scenario = compose.launchApp()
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
        compose.onNodeWithText("Episoden").assertExists()
        assertEquals(feedTitles, compose.shownTitles())
    }
}
