package com.example.kamehamehapodcast

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the stand-in feed server (stubs/FeedServer.java) once per test JVM, as its own process, on
 * 127.0.0.1:443 with the certificate that build/stub-cert.sh made for podcast-feed.example and
 * podcast-site.example.
 * -Dfeed.dir=<folder> serves another folder than the test feed.
 */
object FeedHost {
    private val started: Unit by lazy {
        val feedDir = System.getProperty("feed.dir") ?: "src/test/resources/feed"
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/FeedServer.java", feedDir, "target/stub/server.p12", "stubpass")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // It says one line once it listens; it stops when this JVM ends and its input closes.
        println(checkNotNull(server.inputStream.bufferedReader().readLine()) { "the feed server did not start" })
    }

    fun start() = started
}

val context: Application get() = ApplicationProvider.getApplicationContext()
val prefs: SharedPreferences get() = context.getSharedPreferences("progress", Context.MODE_PRIVATE)
val feedTitles = listOf("Bergfest", "Zugabe", "Auftakt")

/**
 * The tests that drive the app: launchApp starts it as the system does (App, then MainActivity)
 * against the stand-in, with the network on or off and the given preferences stored, and waits until
 * the feed is listed. The app is closed after each test, so no window of it is left to post into the
 * next test's main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var app: ActivityScenario<MainActivity>

    fun launchApp(
        online: Boolean = true,
        onLaunched: () -> Unit = {},
        stored: SharedPreferences.Editor.() -> Unit = {}
    ): ActivityScenario<MainActivity> {
        FeedHost.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Robolectric's active network offers nothing until it is given capabilities.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        prefs.edit().apply(stored).commit()
        app = ActivityScenario.launch(MainActivity::class.java)
        onLaunched()
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Abspielen").fetchSemanticsNodes().isNotEmpty() }
        // Online, the launch-time fetch also stores durations, badges and the known URLs.
        if (online) compose.waitUntil(5_000) { prefs.contains("known_episode_urls") }
        return app
    }

    @After
    fun closeApp() {
        if (::app.isInitialized) app.close()
    }
}

/** The texts on the screen, in the order they stand. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun ComposeTestRule.shownTitles() = texts().filter { it in feedTitles }

/**
 * Lets the player run: the main looper for 100 ms of clock time, then every other looper (ExoPlayer's
 * playback thread) and the main looper again. Loading runs in real time.
 */
fun step() {
    val main = shadowOf(Looper.getMainLooper())
    main.idleFor(Duration.ofMillis(100))
    ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
    main.idle()
    Thread.sleep(2)
}

fun stepUntil(done: () -> Boolean) {
    repeat(300) { if (done()) return else step() }
    check(done()) { "not reached in 300 steps" }
}
