/*
 * Launches the app and checks its start: the splash, seen in the onLaunched hook, the cover
 * reaching the memory and disk caches of Coil's image loader, the feed titles shown in feed order,
 * a transparent status bar and the enqueued periodic check. Along the way it prints the screen's
 * texts and saves a PNG of the window. The second test denies the notification permission and
 * follows the prompt's button to the system's notification settings for the app.
 */
package com.example.kamehamehapodcast

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import coil.Coil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Run on its own (mvn test -Dtest=StartTest), this is the app's start: it prints the
 * texts on the screen and writes the window to target/screen.png.
 */
class StartTest : AppTest() {
    @Test
    fun startShowsTheSplashThenTheFeedAndSchedulesTheCheck() {
        val scenario = launchApp(onLaunched = {
            compose.onNodeWithContentDescription("Splash").assertExists()
        })
        // The cover comes from the stand-in through App's image loader, into its caches.
        val loader = Coil.imageLoader(context)
        val cover = "https://podcast-site.example/cover.jpg"
        // Each memory cache key holds the request URL, so the wait, bounded to 10 s, ends once the
        // cover sits decoded in memory.
        compose.waitUntil(10_000) { loader.memoryCache!!.keys.any { it.key == cover } }
        // openSnapshot gives null for a URL missing from the disk cache, so the !! fails the test
        // then; the snapshot is closed at once to release it.
        loader.diskCache!!.openSnapshot(cover)!!.close()
        compose.texts().forEach { println("screen: $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, so the drawing covers the whole
            // window.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            repeat(5) { step() } // Coil fades the cover in from its first draw.
            // This second draw, after the fade-in, is the one written to the file.
            view.draw(Canvas(bitmap))
            // The relative path resolves against the working directory of the test run.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        }

        // In feed order, as far as the screen shows them (with -Dfeed.dir, that feed's).
        val titles = runBlocking { fetchRssFeed(context, "https://podcast-feed.example/feed.rss") }.map { it.title }
        val shown = compose.texts().filter { it in titles }
        // The shown titles must be a prefix of the feed's titles: with two on screen they must
        // equal the first two.
        assertEquals(titles.take(shown.size), shown)
        // An empty list would pass the prefix check above, so at least one title must be visible.
        assertTrue(shown.isNotEmpty())
        // Coil's disk cache must live in image_cache under the app's cache directory.
        assertEquals(File(context.cacheDir, "image_cache"), loader.diskCache!!.directory.toFile())
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("rss_check_work").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun deniedNotificationsPromptWithAWayToTheSettings() {
        val scenario = launchApp()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Launch must ask for exactly one permission, POST_NOTIFICATIONS.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            // The request is answered as denied under its own request code, as the system would
            // reply.
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
            )
        }
        compose.onNodeWithText("EINSTELLUNGEN").performClick()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val opened = shadowOf(activity).nextStartedActivity
            // The button must open the notification settings of this app's own package.
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
            assertEquals(activity.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
    }
}
