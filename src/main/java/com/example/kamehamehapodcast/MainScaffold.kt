/*
 * Builds the app's outer screen frame: a Material 3 Scaffold with a snackbar host, whose body is a
 * full-size Surface holding MainPageContent. The class owns no state of its own. It keeps
 * references to state holders and callbacks created elsewhere and forwards every one of them
 * unchanged on each composition. Control runs from invoke to Scaffold, then to the content lambda,
 * then to MainPageContent. Reads and writes of the shared MutableState and SnapshotStateMap
 * objects happen there, not here. Snackbars shown through the same SnackbarHostState, such as the
 * notification prompt, appear in this Scaffold's host.
 */
package com.example.kamehamehapodcast

import android.content.SharedPreferences

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor argument is passed straight to the parameter of the same name, so adding one
 * means touching the field list and the call below. The MutableState fields are passed as holders,
 * not values. The SnapshotStateMap fields are mutable maps whose changes are observed by snapshot
 * readers. The Long values are forwarded untouched.
 */
class MainScaffold(
    private val snackbarHostState: SnackbarHostState,
    private val splashVisible: MutableState<Boolean>,
    private val activity: MainActivity,
    private val pageBg: Long,
    private val onBg: Long,
    private val playingBg: Long,
    private val prefs: SharedPreferences,
    private val onBgMuted: Long,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val currentPage: MutableState<AppPage>,
    private val searchOpen: MutableState<Boolean>,
    private val sortMenuExpanded: MutableState<Boolean>,
    private val isDarkMode: MutableState<Boolean>,
    private val sortOrder: MutableState<com.example.kamehamehapodcast.SortOrder>,
    private val filterDownloadedOnly: MutableState<Boolean>,
    private val actionsExpanded: MutableState<Boolean>,
    private val episodes: MutableState<List<Episode>>,
    private val episodeDurationMap: MutableState<Map<String, Int?>>,
    private val episodeProgressMap: MutableState<Map<String, Int?>>,
    private val autoplayEnabled: MutableState<Boolean>,
    private val searchQuery: MutableState<TextFieldValue>,
    private val downloadVersion: MutableState<Int>,
    private val sortedEpisodes: MutableState<List<Episode>>,
    private val isOnline: MutableState<Boolean>,
    private val playerIsPlayingState: MutableState<Boolean>,
    private val newUntilMap: MutableState<Map<String, Long>>,
    private val currentlyPlayingTitle: MutableState<String?>,
    private val playerPositionState: MutableState<Int>,
    private val playerDurationState: MutableState<Int>,
    private val isLoadingEpisode: MutableState<Boolean>,
    private val isNextEpisodeLoading: MutableState<Boolean>,
    private val downloadInProgress: SnapshotStateMap<String, Boolean>,
    private val dialogShown: MutableState<Episode?>,
    private val downloadIdToTitle: SnapshotStateMap<Long, String>,
    private val notifyNew: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Zero content insets stop Scaffold from adding system-bar padding. With no top or bottom
        // bar, paddingValues therefore come out as zero on every side. Applying them below still
        // keeps content clear of any bar slot later given to this Scaffold.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { paddingValues ->
            Surface(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // No .value is read in this scope, so state changes recompose only the readers
                // inside MainPageContent and not this wrapper. MainPageContent can also assign to
                // the holders, for example switching currentPage, and every other reader sees the
                // new value.
                MainPageContent(
                    splashVisible = splashVisible,
                    activity = activity,
                    pageBg = pageBg,
                    onBg = onBg,
                    playingBg = playingBg,
                    prefs = prefs,
                    onBgMuted = onBgMuted,
                    scope = scope,
                    drawerState = drawerState,
                    currentPage = currentPage,
                    searchOpen = searchOpen,
                    sortMenuExpanded = sortMenuExpanded,
                    isDarkMode = isDarkMode,
                    sortOrder = sortOrder,
                    filterDownloadedOnly = filterDownloadedOnly,
                    actionsExpanded = actionsExpanded,
                    episodes = episodes,
                    episodeDurationMap = episodeDurationMap,
                    episodeProgressMap = episodeProgressMap,
                    autoplayEnabled = autoplayEnabled,
                    searchQuery = searchQuery,
                    downloadVersion = downloadVersion,
                    sortedEpisodes = sortedEpisodes,
                    isOnline = isOnline,
                    playerIsPlayingState = playerIsPlayingState,
                    newUntilMap = newUntilMap,
                    currentlyPlayingTitle = currentlyPlayingTitle,
                    playerPositionState = playerPositionState,
                    playerDurationState = playerDurationState,
                    isLoadingEpisode = isLoadingEpisode,
                    isNextEpisodeLoading = isNextEpisodeLoading,
                    downloadInProgress = downloadInProgress,
                    dialogShown = dialogShown,
                    downloadIdToTitle = downloadIdToTitle,
                    notifyNew = notifyNew
                )
            }
        }
    }
}
