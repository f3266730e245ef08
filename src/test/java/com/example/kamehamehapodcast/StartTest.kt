package com.example.kamehamehapodcast

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import coil.Coil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (job 1) as the system does it: App, then MainActivity, against the stand-in feed. Run on
 * its own, it is the app's start command: it prints the texts on the screen and writes the window
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = FeedHost.start()
    }).around(compose)

    @Test
    fun startShowsSplashThenTheFeedsEpisodes() {
        compose.onNodeWithText("Episoden").assertExists()
        compose.waitUntil(20_000) {
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString("Auftakt")))).fetchSemanticsNodes().isNotEmpty()
        }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        texts.forEach { println("screen: $it") }

        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        assertEquals(listOf("Bergfest", "Zugabe", "Auftakt"), texts.filter { it in setOf("Bergfest", "Zugabe", "Auftakt") })
        assertTrue(Coil.imageLoader(compose.activity).diskCache!!.directory.toString().endsWith("image_cache"))
        println("online: " + isOnlineCompat(compose.activity))
    }
}
