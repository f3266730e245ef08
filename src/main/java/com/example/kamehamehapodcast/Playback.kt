/*
 * Starts an episode in AudioPlayerService and reports its preparation back to the screen.
 */
package com.example.kamehamehapodcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plays the downloaded file when the episode has one, else its enclosure URL, from its stored
 * position. Offline, an episode that is not downloaded is refused with a snackbar. Preparing is
 * reported true at once and false, with the duration, when the service reports the episode
 * prepared.
 */
fun startRealTimePlayback(
    context: Context,
    sortedEpisodes: List<Episode>,
    episode: Episode,
    episodeIndex: Int,
    progressMap: Map<String, Int>,
    autoplayAlways: Boolean,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    onPreparingChange: (Boolean) -> Unit,
    onNextPreparingChange: (Boolean) -> Unit,
    onCurrentTitleChange: (String?) -> Unit,
    onDurationSet: (String, Int) -> Unit,
    checkOnline: () -> Boolean
) {
    val file = episodeFile(context, episode.title)
    val downloaded = file.exists()
    if (!downloaded && !checkOnline()) {
        scope.launch { snackbarHostState.showSnackbar("Offline: \"${episode.title}\" ist nicht heruntergeladen.") }
        return
    }
    onPreparingChange(true)
    onCurrentTitleChange(episode.title)

    val preparedReceiver = object : BroadcastReceiver() {
        // Broadcasts already on their way still arrive after unregistering
        var reported = false

        override fun onReceive(ctx: Context?, intent: Intent?) {
            val dur = intent?.getIntExtra("duration", 0) ?: 0
            if (!reported && intent?.getStringExtra("episodeTitle") == episode.title &&
                intent.getBooleanExtra("isPrepared", false) && dur > 0
            ) {
                reported = true
                context.unregisterReceiver(this)
                onPreparingChange(false)
                onDurationSet(episode.title, dur)
            }
        }
    }
    ContextCompat.registerReceiver(
        context, preparedReceiver, IntentFilter("AUDIO_PROGRESS_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED
    )

    val intent = Intent(context, AudioPlayerService::class.java).apply {
        putExtra("audioUrl", if (downloaded) Uri.fromFile(file).toString() else episode.mp3Url)
        putExtra("episodeTitle", episode.title)
        putExtra("startFrom", progressMap[episode.title] ?: 0)
        putExtra("autoplay", autoplayAlways)
    }
    ContextCompat.startForegroundService(context, intent)
}
