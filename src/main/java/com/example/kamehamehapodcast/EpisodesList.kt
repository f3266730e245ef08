/*
 * The episode list: the podcast's cover, then a row per episode with its NEU badge, times,
 * download state and play controls. The playing row gets a seek bar and pause / resume, which talk
 * to AudioPlayerService directly.
 */
package com.example.kamehamehapodcast

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Draws one header item with the podcast cover and one lazy row per episode, in the order of
 * episodes as passed in. Every value shown comes from the parameters, with one exception: each row
 * reads its "downloaded:<title>" flag straight from the "progress" preferences. Every click is
 * handed back through a callback, except pause, resume and seek, which go to AudioPlayerService as
 * intents.
 */
@Composable
fun EpisodesList(
    logoUrl: String,
    episodes: List<Episode>,
    downloadRefreshTick: Int,
    isOnline: Boolean,
    durationMap: Map<String, Int>,
    progressMap: Map<String, Int>,
    isPreparing: Boolean,
    isNextPreparing: Boolean,
    position: Int,
    duration: Int,
    autoplayAlways: Boolean,
    sortOrder: SortOrder,
    playerIsPlaying: Boolean,
    currentlyPlayingTitle: String?,
    snackbarHostState: SnackbarHostState,
    searchActive: Boolean,
    showSplash: Boolean,
    isDarkMode: Boolean,
    newBadgeUntilMap: Map<String, Long>,
    downloadInProgress: SnapshotStateMap<String, Boolean>,
    onDownloadClick: (Episode) -> Unit,
    onPlayEpisode: (Episode, Int) -> Unit,
    onEpisodeVisible: (String) -> Unit,
    onMarkAsDownloaded: (String) -> Unit,
    onResetProgress: (String) -> Unit
) {
    val context = LocalContext.current
    // The preferences object is fetched once and kept for as long as the list stays composed. Rows
    // only read it.
    val prefs = remember { context.getSharedPreferences("progress", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // These are the text and icon colours for the two modes. Titles and icons use onBg, and the
    // time text uses muted.
    val onBg = if (isDarkMode) Color.White else Color.Black
    val muted = if (isDarkMode) Color(0xFFBBBBBB) else Color.DarkGray

    // MainActivity turns a title's flag to false when the system reports its download complete
    LaunchedEffect(downloadInProgress.toMap()) {
        // The effect is keyed on a toMap copy, which compares by contents, so it restarts whenever
        // any entry changes. filterValues builds a new map, so removing from downloadInProgress
        // while looping over its keys is allowed. For example, {A=true, B=false} removes B and
        // calls onMarkAsDownloaded("B"), while A keeps its spinner.
        downloadInProgress.filterValues { !it }.keys.forEach { title ->
            downloadInProgress.remove(title)
            onMarkAsDownloaded(title)
        }
    }

    LazyColumn(Modifier.fillMaxSize().background(if (isDarkMode) darkGrayBackground else Color.White)) {
        item {
            AsyncImage(
                model = logoUrl,
                contentDescription = "Cover",
                error = painterResource(R.drawable.podcast_cover),
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().height(200.dp)
            )
        }
        items(
            count = episodes.size,
            key = ItemKeyLambda({ (it as Episode).title }, episodes),
            contentType = ItemContentTypeLambda({ "episode" }, episodes)
        ) { index ->
            val episode = episodes[index]
            val title = episode.title
            val playing = title == currentlyPlayingTitle
            val progress = progressMap[title]
            // The flag is cached per tick and title. A new "downloaded:" value only shows after
            // the caller changes downloadRefreshTick.
            val downloaded = remember(downloadRefreshTick, title) { prefs.getBoolean("downloaded:$title", false) }
            // The row has been seen once it leaves the screen, so its badge is shown until then
            DisposableEffect(title) { onDispose { onEpisodeVisible(title) } }

            // Only the playing row is tinted. All other rows let the list background show through.
            val rowBg = when {
                !playing -> Color.Transparent
                isDarkMode -> playingHighlightDark
                else -> playingHighlight
            }
            Column(Modifier.fillMaxWidth().background(rowBg).padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = onBg, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The badge shows while the stored deadline lies in the future, and a missing
                    // entry counts as 0, so no badge. The clock is only checked when the row
                    // recomposes.
                    if ((newBadgeUntilMap[title] ?: 0L) > System.currentTimeMillis()) Badge { Text("NEU") }
                }
                // The playing row shows the player's live position, while the other rows show
                // their stored progress. The player's duration wins once it is above 0; until then
                // the stored one is used. listOfNotNull drops unknown parts. Stored 65000 and
                // 3725000 give "1:05 / 1:02:05", a duration alone gives "1:02:05", and neither
                // gives an empty line.
                val shownPosition = if (playing) position else progress
                val shownDuration = if (playing && duration > 0) duration else durationMap[title]
                Text(listOfNotNull(shownPosition, shownDuration).joinToString(" / ") { formatMs(it) }, color = muted)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!playing) {
                        // The index handed on is this row's position in episodes.
                        IconButton(onClick = { onPlayEpisode(episode, index) }) {
                            Icon(Icons.Filled.PlayArrow, contentDescription = "Abspielen", tint = onBg)
                        }
                    } else if (isPreparing) {
                        // While the playing row is being prepared, a spinner stands in place of
                        // pause and resume.
                        CircularProgressIndicator(Modifier.size(24.dp))
                    } else {
                        // This sends pause or play depending on the player's reported state. The
                        // icon below shows the action the click will take.
                        IconButton(onClick = {
                            sendPlayerAction(context, if (playerIsPlaying) "ACTION_PAUSE" else "ACTION_PLAY")
                        }) {
                            Icon(
                                if (playerIsPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (playerIsPlaying) "Pause" else "Fortsetzen",
                                tint = onBg
                            )
                        }
                    }
                    when {
                        // The checks run in order: a download in progress wins over downloaded,
                        // which wins over the download button.
                        downloadInProgress[title] == true -> CircularProgressIndicator(Modifier.size(24.dp))
                        downloaded -> Icon(Icons.Filled.CheckCircle, contentDescription = "Heruntergeladen", tint = onBg)
                        else -> IconButton(onClick = {
                            if (isOnline) onDownloadClick(episode)
                            else scope.launch { snackbarHostState.showSnackbar("Offline: Download nicht möglich.") }
                        }) {
                            Icon(Icons.Filled.Download, contentDescription = "Herunterladen", tint = onBg)
                        }
                    }
                    // The reset button appears only when a stored position exists. Its callback is
                    // expected to clear that position, which removes the button again.
                    if (progress != null) {
                        IconButton(onClick = { onResetProgress(title) }) {
                            Icon(Icons.Filled.Replay, contentDescription = "Zurücksetzen", tint = onBg)
                        }
                    }
                }
                // The slider waits until the player knows a positive duration, since that value is
                // the end of its range.
                if (playing && !isPreparing && duration > 0) {
                    // Follows the player, except while the user drags it
                    var dragged by remember { mutableStateOf<Float?>(null) }
                    // While dragging, the slider shows the dragged value instead of the player's
                    // position. On release it sends SEEK_TO with the value in whole milliseconds
                    // and clears the drag, so it follows the player again. The drag state is
                    // remembered inside this if, so it is lost whenever the slider leaves.
                    Slider(
                        value = dragged ?: position.toFloat(),
                        onValueChange = { dragged = it },
                        onValueChangeFinished = {
                            dragged?.let { sendPlayerAction(context, "SEEK_TO", it.toInt()) }
                            dragged = null
                        },
                        valueRange = 0f..duration.toFloat()
                    )
                }
            }
        }
    }
}

/**
 * Each intent carries a seekTo extra. Pause and play send the default of -1.
 */
private fun sendPlayerAction(context: Context, action: String, seekTo: Int = -1) {
    context.startService(Intent(context, AudioPlayerService::class.java).apply {
        this.action = action
        putExtra("seekTo", seekTo)
    })
}

// 65000 → "1:05", 3725000 → "1:02:05"
private fun formatMs(ms: Int): String {
    // Integer division drops the milliseconds, so 999 gives "0:00". Hours are not wrapped, so
    // 90000000 ms gives "25:00:00".
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}
