/*
 * Downloads an episode through the system's DownloadManager into the app's own external files.
 */
package com.example.kamehamehapodcast

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import java.io.File

/** Where an episode is downloaded to and, once there, played from: Podcasts/<title>.mp3. */
fun episodeFile(context: Context, title: String): File =
    File(context.getExternalFilesDir("Podcasts"), title.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".mp3")

/**
 * Enqueues the download of url into episodeFile with the title on the system's notification and
 * hands its id to onId. Returns false when the DownloadManager refuses the request.
 */
fun downloadEpisode(context: Context, title: String, url: String, onId: (Long) -> Unit): Boolean {
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle(title)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationUri(Uri.fromFile(episodeFile(context, title)))
    val id = try {
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    } catch (e: RuntimeException) {
        return false
    }
    onId(id)
    return true
}
