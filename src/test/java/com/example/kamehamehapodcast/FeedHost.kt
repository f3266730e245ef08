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
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the stand-in feed server (stubs/FeedServer.java) once per test JVM, as its own process, on
 * 127.0.0.1:443 with a certificate for podcast-feed.example made now. The JVM finds that host and
 * trusts that certificate through the hosts file and trust store that surefire's argLine names.
 * -Dfeed.dir=<folder> serves another folder than the test feed.
 */
object FeedHost {
    private const val PASS = "stubpass"

    private val started: Unit by lazy {
        val dir = File("target/stub").apply { deleteRecursively(); mkdirs() }
        val java = File(System.getProperty("java.home"), "bin")
        fun keytool(vararg args: String) = check(
            ProcessBuilder(File(java, "keytool").path, *args, "-storepass", PASS, "-storetype", "PKCS12")
                .inheritIO().start().waitFor() == 0
        )
        keytool(
            "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-validity", "2", "-keystore", "$dir/server.p12",
            "-dname", "CN=podcast-feed.example", "-ext", "SAN=dns:podcast-feed.example"
        )
        keytool("-exportcert", "-alias", "feed", "-keystore", "$dir/server.p12", "-file", "$dir/feed.cer")
        keytool("-importcert", "-noprompt", "-alias", "feed", "-file", "$dir/feed.cer", "-keystore", "$dir/trust.p12")
        File(dir, "hosts").writeText("127.0.0.1 podcast-feed.example\n")

        val feedDir = System.getProperty("feed.dir") ?: "src/test/resources/feed"
        val server = ProcessBuilder(File(java, "java").path, "stubs/FeedServer.java", feedDir, "$dir/server.p12", PASS)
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
 * Starts the app as the system does (App, then MainActivity) against the stand-in, with the network
 * on or off and the given preferences stored, and waits until the feed is listed.
 */
fun ComposeTestRule.launchApp(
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
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    onLaunched()
    waitUntil(20_000) { onAllNodesWithText("Auftakt").fetchSemanticsNodes().isNotEmpty() }
    return scenario
}

/** The texts on the screen, in the order they stand. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

fun ComposeTestRule.shownTitles() = texts().filter { it in feedTitles }

/**
 * Lets the player run: the main looper for ms of clock time, then every other looper (ExoPlayer's
 * playback thread) and the main looper again, until done() or 300 steps. Loading runs in real time.
 */
fun stepUntil(ms: Long = 100, done: () -> Boolean) {
    val main = shadowOf(Looper.getMainLooper())
    repeat(300) {
        if (done()) return
        main.idleFor(Duration.ofMillis(ms))
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        main.idle()
        Thread.sleep(2)
    }
    check(done()) { "not reached in 300 steps" }
}
