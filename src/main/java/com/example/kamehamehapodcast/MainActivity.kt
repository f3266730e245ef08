/*
 * Hosts the podcast app's single screen and keeps its state in sync with the audio player, the
 * download system and stored preferences. When the activity is created it sets up the status bar,
 * asks for notification permission, schedules or cancels the periodic new-episode worker, and
 * builds a Compose tree. That tree loads the feed, keeps a sorted display list and switches
 * between an episode list and a settings page. Broadcast receivers carry player progress,
 * completion, stop and download events into Compose state. Everything is stored in the "progress"
 * SharedPreferences file under prefixed keys such as "progress:", "duration:", "new_until:" and
 * "downloaded:", alongside plain setting keys.
 */
package com.example.kamehamehapodcast

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Only onCreate builds UI. All screen state lives in remembered Compose state, so it resets when
 * the activity is recreated. The values stored in the "progress" preferences file are the
 * exception, because they are read back in at start.
 */
class MainActivity : ComponentActivity() {

    /**
     * Feed address used by the first load of the list and by the launch-time fetch that refreshes
     * durations and new-episode badges.
     */
    val rssFeedUrl = "https://podcast-feed.example/feed.rss"
    val logoUrl = "https://podcast-site.example/cover.jpg"

    /**
     * This field is never assigned. The receivers actually in use are created and unregistered
     * inside the composition's DisposableEffect.
     */
    var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Held at activity level as Compose state so the permission callback can set it outside
     * composition and setContent can react to it. It stays false until a permission request comes
     * back denied.
     */
    val notificationPermissionDenied = mutableStateOf(false)
    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires. The callback stores the inverse of the grant result.
     */
    private val requestPostNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notificationPermissionDenied.value = !granted
        }

    /**
     * Turns the background new-episode check on or off. It is called at every start with the
     * stored setting and again whenever the settings toggle changes.
     */
    private fun scheduleRssWorker(enabled: Boolean) {
        val wm = WorkManager.getInstance(this)
        // One fixed unique name makes enable and disable refer to the same work. Repeated enabling
        // therefore never stacks several periodic jobs.
        val uniqueName = "rss_check_work"
        if (enabled) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Runs every 4 hours, and only while a network connection is available because of the
            // CONNECTED constraint.
            val work = PeriodicWorkRequestBuilder<NewEpisodesWorker>(4, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            // With the UPDATE policy, an already scheduled job under this name has its request
            // replaced rather than a second job being added.
            wm.enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.UPDATE, work)
        } else {
            // Cancelling by unique name removes the periodic job whether or not it was ever
            // enqueued.
            wm.cancelUniqueWork(uniqueName)
        }
    }

    /**
     * Order matters here. The window is configured first, then the permission is requested and the
     * worker is scheduled, and only then is the Compose content set.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Status-Bar transparent + Inhalte unter Status-Bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Clearing the translucent flag and drawing system bar backgrounds lets the transparent
        // colour set below take effect. Turning off decor fitting lets content extend under the
        // status bar.
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        // Icons in der Status-Bar hell
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // false selects light icons, which suits the dark or coloured top bar drawn behind them.
        controller.isAppearanceLightStatusBars = false

        // Ask for notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime notification permission only exists from API 33. Below that, no request
            // is made and notificationPermissionDenied stays false.
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestPostNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Initial: je nach Setting Worker (de)aktivieren (Default true, falls nix gespeichert)
        val prefsInit = getSharedPreferences("progress", MODE_PRIVATE)
        // The same "notify_new" key is read again inside the composition and written by the
        // settings toggle. When nothing is stored, both places default to true, so the worker is
        // scheduled on first launch.
        val enabledInit = prefsInit.getBoolean("notify_new", true)
        scheduleRssWorker(enabledInit)

        // Every state variable below is remembered within this composition. The preferences file
        // is the only place where values persist across launches.
        setContent {
            // Activity über LocalContext holen
            val activity = LocalContext.current as Activity

            // Runs after every successful recomposition, reapplying the edge-to-edge, transparent
            // status bar with light icons that onCreate set.
            SideEffect {
                val window = activity.window

                WindowCompat.setDecorFitsSystemWindows(window, false)
                @Suppress("DEPRECATION")
                window.statusBarColor = android.graphics.Color.TRANSPARENT

                // Icons hell
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightStatusBars = false
            }
            val context: Context = LocalContext.current
            // A single host is shared by the permission notice, the episode list and playback
            // start, so all their messages appear in one queue.
            val snackbarHostState = remember { SnackbarHostState() }

            // Inform the user if they denied notifications
            LaunchedEffect(notificationPermissionDenied.value) {
                // The effect restarts each time the flag changes. The snackbar therefore shows
                // once per change to true, and a change back to false shows nothing.
                showNotificationPrompt(snackbarHostState)
            }

            var showSplash by remember { mutableStateOf(true) }
            // The splash covers only the episodes page. After 1200 ms, showSplash turns false and
            // EpisodesList is shown instead.
            LaunchedEffect(Unit) { delay(1200); showSplash = false }  // 1,2 s Splash

            // Geladene Episoden
            var episodes by remember { mutableStateOf<List<Episode>>(emptyList()) }

            // ---- EINMAL initial laden (wenn noch leer) ----
            LaunchedEffect(episodes) {
                // This effect is keyed on episodes. After a successful fetch it reruns, sees a
                // non-empty list and does nothing. A failed fetch shows a message and leaves the
                // list empty and the key unchanged, so there is no retry. A successful but empty
                // result equals the old value, so the effect does not loop either.
                if (episodes.isEmpty()) {
                    runCatching { fetchRssFeed(context, rssFeedUrl) }
                        .onSuccess { episodes = it }
                        .onFailure { snackbarHostState.showSnackbar("Feed konnte nicht geladen werden.") }
                }
            }

            // Sortierreihenfolge + Anzeigeliste
            var sortOrder by remember { mutableStateOf(SortOrder.NewToOld) }
            // Derived from episodes and sortOrder by the sorting effect further down. The progress
            // receiver reads it to pick the next item, and playback start receives it as the
            // queue.
            var sortedEpisodes by remember { mutableStateOf(listOf<Episode>()) }

            // Set from player broadcasts and playback callbacks, and cleared on AUDIO_STOPPED.
            // When it is not null, the top bar shows it ahead of the page name.
            var currentlyPlayingTitle by remember { mutableStateOf<String?>(null) }
            var selectedEpisode by remember { mutableStateOf<Episode?>(null) }
            var sortMenuExpanded by remember { mutableStateOf(false) }
            var actionsExpanded by remember { mutableStateOf(false) }
            val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
            val drawerScope = rememberCoroutineScope()
            var currentPage by remember { mutableStateOf(AppPage.Episodes) }
            // Keyed by episode title. It is set to true when a download actually starts and to
            // false when the matching completion broadcast arrives.
            val downloadInProgress = remember { mutableStateMapOf<String, Boolean>() }
            // Maps a download id, stored as its decimal string, to the episode title. The
            // completion broadcast's id is converted the same way so the lookup matches.
            val downloadIdToTitle = remember { mutableStateMapOf<String, String>() }

            // Suche ein/aus + Query
            var searchActive by remember { mutableStateOf(false) }
            var searchQuery by remember { mutableStateOf(TextFieldValue("")) }

            // Wenn ein Download endet (Broadcast), lösen wir einen Refresh aus
            var downloadRefreshTick by remember { mutableStateOf(0) }

            // Netzstatus
            var isOnline by remember { mutableStateOf(isOnlineCompat(context)) }

            // Mikrofon-Berechtigung anfragen
            val micPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                if (!granted) {
                    Toast.makeText(
                        context,
                        "Mikrofon-Berechtigung nötig für Voicemails.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // Launches the microphone request only when RECORD_AUDIO is not yet granted. A denial
            // shows a long toast from the launcher callback.
            fun requestMicrophone() {
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.RECORD_AUDIO
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }

            // Wenn Drawer offen ist → Zurück schließt Drawer
            BackHandler(enabled = drawerState.isOpen) {
                // Only enabled while the drawer is open. When both back handlers are enabled,
                // Compose gives the later one priority.
                drawerScope.launch { drawerState.close() }
            }

            // Wenn Drawer geschlossen ist und nicht auf Episoden → Zurück → Episoden
            BackHandler(enabled = !drawerState.isOpen && currentPage != AppPage.Episodes) {
                // Any page other than Episodes goes back to Episodes, and search is left at the
                // same time so the list is not still filtered.
                currentPage = AppPage.Episodes
                searchActive = false
            }

            // SharedPreferences für Progress
            val prefs = getSharedPreferences("progress", MODE_PRIVATE)
            // Maps each title to its resume position in milliseconds, mirroring the
            // "progress:<title>" keys. It is loaded at start and updated on every progress
            // broadcast.
            var progressMap by remember { mutableStateOf(mapOf<String, Int>()) }        // ms resumePosition
            var durationMap by remember { mutableStateOf(mapOf<String, Int>()) }        // ms total duration

            // ----- Playback/Auto-Play Settings -----
            var autoplayAlways by remember {
                // These settings are read once when first composed and written back on every
                // settings change. On a fresh install, autoplay and dark mode both start on.
                mutableStateOf(prefs.getBoolean("autoplay_enabled", true)) // Default: ON
            }

            var darkMode by remember {
                mutableStateOf(prefs.getBoolean("dark_mode", true)) // Default Dark
            }

            // Push an/aus (Default: true)
            var notifyNew by remember { mutableStateOf(prefs.getBoolean("notify_new", true)) }

            // Zeitstempel bis wann „neu“ (pro Episodentitel → bis Zeitpunkt in ms)
            var newBadgeUntilMap by remember { mutableStateOf(mapOf<String, Long>()) }

            // === Filter: nur heruntergeladene Episoden zeigen (persistiert)
            var showDownloadedOnly by remember {
                // The persisted filter state. The download filter button rewrites the key after
                // every press, even when the value did not change.
                mutableStateOf(prefs.getBoolean("filter_downloaded_only", false))
            }

            // Zentrale Theme-Farben
            val onBg = if (darkMode) Color.White else Color.Black
            // These colours are recomputed on each composition from darkMode. They are passed to
            // the settings page and to the splash background.
            val onBgSubtle = if (darkMode) Color(0xFFEEEEEE) else Color.DarkGray
            val pageBg = if (darkMode) darkGrayBackground else Color.White
            val playingHighlightBg = if (darkMode) playingHighlightDark else playingHighlight

            // isPreparing is reset only by AUDIO_STOPPED and by the playback start callback.
            // playerIsPlaying mirrors the isPlaying extra of each progress broadcast.
            var isPreparing by remember { mutableStateOf(false) }
            var playerIsPlaying by remember { mutableStateOf(false) }

            // Positions-State
            var position by remember { mutableStateOf(0) }
            var duration by remember { mutableStateOf(0) }

            // Vorbereiten der nächsten Episode
            var isNextPreparing by remember { mutableStateOf(false) }
            // Title of the last episode handed to setNextMediaItem. It stops the next item from
            // being resent on every progress broadcast, because a new call happens only when the
            // following title differs from this one.
            var prefetchedForTitle by remember { mutableStateOf<String?>(null) }

            // Broadcast-Receiver
            DisposableEffect(Unit) {
                // A single receiver updates all the Compose state. It handles the app's own player
                // actions directly and download completion when downloadBr forwards it. Because it
                // captures the state delegates, assigning a value here triggers recomposition.
                val br = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context?, intent: Intent?) {
                        when (intent?.action) {
                            "AUDIO_PROGRESS_UPDATE" -> {
                                // Position und Dauer vom Player
                                val pos = intent.getIntExtra("position", 0)
                                // Missing extras default to 0. A duration of 0 also blocks the
                                // next-item preparation below.
                                val dur = intent.getIntExtra("duration", 0)
                                position = pos
                                duration = dur

                                // When a title is present, the position is written to preferences
                                // on every update. Resuming can then continue from the last
                                // reported position even after the process dies.
                                intent.getStringExtra("episodeTitle")?.let { t ->
                                    currentlyPlayingTitle = t
                                    // Position speichern
                                    prefs.edit().putInt("progress:$t", pos).apply()
                                    progressMap = progressMap + (t to pos)
                                }
                                playerIsPlaying = intent.getBooleanExtra("isPlaying", false)

                                // „Next“-Item im Hintergrund vorbereiten, sobald aktuelle Episode valide ist
                                if (!isPreparing && !isNextPreparing && dur > 0) {
                                    // The next item is prepared only when nothing is being
                                    // prepared and the current item reports a duration. For
                                    // example, with sortedEpisodes [A, B, C] and B playing, idx 1
                                    // gives nextIdx 2 and C is sent. With C playing, nextIdx 3 is
                                    // outside 0..2 and nothing happens.
                                    val currentTitle = currentlyPlayingTitle
                                    val idx = sortedEpisodes.indexOfFirst { it.title == currentTitle }
                                    if (idx >= 0) {
                                        val nextIdx = idx + 1
                                        if (nextIdx in sortedEpisodes.indices) {
                                            val nextEp = sortedEpisodes[nextIdx]
                                            // Each distinct next title is sent once. Changing the
                                            // sort order can change which episode follows, and
                                            // then a new call is made.
                                            if (prefetchedForTitle != nextEp.title) {
                                                prefetchedForTitle = nextEp.title
                                                isNextPreparing = true
                                                // Übergib URI des nächsten Items + Titel
                                                AudioPlayerService.setNextMediaItem(
                                                    this@MainActivity,
                                                    nextEp.mp3Url,
                                                    nextEp.title
                                                )
                                                // The flag is cleared as soon as setNextMediaItem
                                                // returns, so it is only true for the span of that
                                                // call.
                                                isNextPreparing = false
                                            }
                                        }
                                    }
                                }
                            }
                            "AUDIO_COMPLETED" -> {
                                // Removing the stored position means the finished episode has no
                                // resume point, so the next play starts from the beginning.
                                intent.getStringExtra("episodeTitle")?.let { finishedTitle ->
                                    // Lösche resume Position der fertigen Folge
                                    prefs.edit().remove("progress:$finishedTitle").apply()
                                    progressMap = progressMap - finishedTitle
                                    // (durationMap behalten wir, um Gesamtlänge anzuzeigen)
                                }
                            }
                            "AUDIO_STOPPED" -> {
                                // Stopping clears only the in-memory playing state. The stored
                                // resume positions stay as they are.
                                playerIsPlaying = false
                                isPreparing = false
                                currentlyPlayingTitle = null
                            }
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                                // A missing id extra yields -1, and "-1" finds a title only if one
                                // was mapped under that key.
                                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                                val title = downloadIdToTitle[id.toString()]
                                if (title != null) {
                                    downloadInProgress[title] = false
                                }
                                // Liste neu rendern -> Icon-Wechsel
                                downloadRefreshTick++
                            }
                        }
                    }
                }
                // Download-Abschluss kommt vom System-DownloadManager (anderer Prozess)
                val downloadBr = object : BroadcastReceiver() {
                    // This receiver only filters for ACTION_DOWNLOAD_COMPLETE and hands it to br,
                    // so download handling lives in one place with the player actions.
                    override fun onReceive(ctx: Context?, intent: Intent?) {
                        if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                            br.onReceive(ctx, intent)
                        }
                    }
                }
                // These custom actions are received only through br, which is registered as not
                // exported below.
                val filter = IntentFilter().apply {
                    addAction("AUDIO_PROGRESS_UPDATE")
                    addAction("AUDIO_COMPLETED")
                    addAction("AUDIO_STOPPED")
                }
                val downloadFilter = IntentFilter().apply {
                    addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                }
                // Registered as not exported, so only broadcasts from this app reach the player
                // actions.
                ContextCompat.registerReceiver(
                    this@MainActivity, br, filter, ContextCompat.RECEIVER_NOT_EXPORTED
                )
                // From API 33, registering a receiver for non-system broadcasts needs an explicit
                // export flag. Exported is used so the completion broadcast from the system
                // download component is delivered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this@MainActivity.registerReceiver(downloadBr, downloadFilter, Context.RECEIVER_EXPORTED)
                } else {
                    this@MainActivity.registerReceiver(downloadBr, downloadFilter)
                }

                // Both receivers live exactly as long as this composition. Leaving it unregisters
                // them, so no state writes arrive after disposal.
                onDispose {
                    unregisterReceiver(br)
                    unregisterReceiver(downloadBr)
                }
            }

            // Gespeicherte Progress-Map und Dauern beim Start laden und nach Online-RSS nachziehen
            LaunchedEffect(Unit) {
                // Example: a stored "progress:Folge 3" = 125000 becomes the entry "Folge 3" →
                // 125000. A value stored under that prefix that is not an Int becomes 0.
                progressMap = prefs.all
                    .filterKeys { it.startsWith("progress:") }
                    .mapKeys { it.key.removePrefix("progress:") }
                    .mapValues { (_, v) -> (v as? Int) ?: 0 }

                // Dauer-Map
                durationMap = prefs.all
                    .filterKeys { it.startsWith("duration:") }
                    .mapKeys { it.key.removePrefix("duration:") }
                    .mapValues { (_, v) -> (v as? Int) ?: 0 }

                // Gespeicherte "new_until:*"-Einträge in die in-memory Map laden
                val restored = prefs.all
                    .filterKeys { it.startsWith("new_until:") }
                    .mapKeys { it.key.removePrefix("new_until:") }
                    .mapValues { (_, v) -> (v as? Long) ?: 0L }
                // Online and offline, the stored expiries come back, before the fetch adds the
                // new episodes'. A stored value that is not a Long becomes 0, a time already in
                // the past.
                if (restored.isNotEmpty()) newBadgeUntilMap = newBadgeUntilMap + restored

                // isOnline was captured once when first composed, so this choice reflects the
                // network state at startup.
                if (isOnline) {
                    // Episoden nachladen
                    val fetched = runCatching { fetchRssFeed(this@MainActivity, rssFeedUrl) }.getOrElse { emptyList() }

                    // Dauer in durationMap setzen, wenn wir eine Zahl bekommen
                    val newDur = fetched.mapNotNull { ep ->
                        val d = toDurationMs(ep.duration)
                        // Entries whose parsed duration is not positive are dropped, so they never
                        // overwrite a duration already known from playback.
                        if (d > 0) ep.title to d else null
                    }.toMap()
                    // Durations from the feed are merged over existing entries, and each is
                    // persisted with its own edit.
                    if (newDur.isNotEmpty()) {
                        durationMap = durationMap + newDur
                        newDur.forEach { (title, dur) -> prefs.edit().putInt("duration:$title", dur).apply() }
                    }

                    // --- Tracking von "neuen" Episoden ---
                    // Vorher bekannte URLs
                    val knownUrls = java.util.HashSet(
                        prefs.getStringSet("known_episode_urls", emptySet()) ?: emptySet()
                    )
                    // Episoden, die noch nie gesehen wurden → 7 Tage "neu"
                    val sevenDaysMs = 7L * 24 * 60 * 60 * 1000
                    // Example: with now = 1,000,000, a never-seen episode gets an expiry of
                    // 1,000,000 + 604,800,000 = 605,800,000 ms. Newness is decided by mp3Url, but
                    // the badge is keyed by title.
                    val now = System.currentTimeMillis()
                    val freshUntil = mutableMapOf<String, Long>()
                    fetched.forEach { ep ->
                        if (!knownUrls.contains(ep.mp3Url)) {
                            freshUntil[ep.title] = now + sevenDaysMs
                        }
                    }
                    // Written in one editor. The trailing apply() is called on the Editor that the
                    // scope function returns, which commits all the new_until entries
                    // asynchronously.
                    if (freshUntil.isNotEmpty()) {
                        newBadgeUntilMap = newBadgeUntilMap + freshUntil
                        prefs.edit().apply {
                            freshUntil.forEach { (t, until) -> putLong("new_until:$t", until) }
                        }.apply()
                    }
                    // Knownurls aktualisieren
                    val updatedKnown = knownUrls.toMutableSet()
                    // The updated set is a copy, so the set returned by getStringSet is never
                    // changed in place. Every fetched URL is added, and URLs already present stay.
                    fetched.forEach { updatedKnown.add(it.mp3Url) }
                    prefs.edit().putStringSet("known_episode_urls", updatedKnown).apply()

                }
            }

            // Anzeigeliste neu sortieren, wenn Episoden oder Sortierung sich ändern
            LaunchedEffect(episodes, sortOrder) {
                // Sorting runs off the main thread. A change to episodes or sortOrder cancels a
                // sort still running and starts a new one.
                withContext(Dispatchers.Default) {
                    sortedEpisodes = when (sortOrder) {
                        // The title sort key is lowercased with whitespace, dots, colons and
                        // hyphens removed. For example, "Folge 1: Intro" sorts as "folge1intro".
                        SortOrder.Vorspringen -> episodes.sortedBy {
                            it.title.lowercase().replace(Regex("[\\s.:\\-]"), "")
                        }
                        SortOrder.Rueckspringen -> episodes.sortedByDescending {
                            it.title.lowercase().replace(Regex("[\\s.:\\-]"), "")
                        }
                        // NewToOld keeps the list exactly in feed order. OldToNew is a reversed
                        // view of that same list, not a sorted copy.
                        SortOrder.NewToOld -> episodes
                        SortOrder.OldToNew -> episodes.asReversed()
                    }
                }
            }

            // The drawer wraps the whole Scaffold. Its open state is controlled by the hamburger
            // button, by swipe gestures and by the back handlers above.
            ModalNavigationDrawer(
                drawerState = drawerState,
                gesturesEnabled = true,
                drawerContent = {
                    ModalDrawerSheet(
                        modifier = Modifier.fillMaxWidth(0.66f)
                    ) {
                        // SpaceBetween places the item column at the top of the sheet. The
                        // statusBars padding keeps the items clear of the status bar, since
                        // content is drawn edge to edge.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .windowInsetsPadding(WindowInsets.statusBars)
                                .padding(16.dp),
                            verticalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                DrawerItemRow(
                                    icon = { Icon(Icons.Filled.Podcasts, contentDescription = null) },
                                    label = "Episodenliste",
                                    selected = currentPage == AppPage.Episodes
                                ) {
                                    // Closing runs as a coroutine, so the page switch and the end
                                    // of search take effect at once while the drawer animates
                                    // shut.
                                    drawerScope.launch { drawerState.close() }
                                    currentPage = AppPage.Episodes
                                    searchActive = false
                                }
                                DrawerItemRow(
                                    icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                                    label = "Einstellungen",
                                    selected = currentPage == AppPage.Settings
                                ) {
                                    drawerScope.launch { drawerState.close() }
                                    currentPage = AppPage.Settings
                                    searchActive = false
                                }
                            }
                        }
                    }
                }
            ) {
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                    topBar = {
                        val topBarColor =
                            if (darkMode) darkTopBar else MaterialTheme.colorScheme.primary
                        val titleText = when {
                            // Precedence: search mode shows no title text, then the playing
                            // episode, and only then the page name.
                            searchActive -> ""
                            currentlyPlayingTitle != null -> "Spielt $currentlyPlayingTitle"
                            else -> when (currentPage) {
                                AppPage.Episodes -> "Episoden"
                                AppPage.Settings -> "Einstellungen"
                                else -> ""
                            }
                        }
                        TopAppBar(
                            modifier = Modifier.fillMaxWidth(),
                            navigationIcon = {
                                if (searchActive) {
                                    // Leaving search also empties the query, so reopening search
                                    // starts blank and the list is unfiltered meanwhile.
                                    IconButton(onClick = {
                                        searchActive = false
                                        searchQuery = TextFieldValue("")
                                    }) { Icon(Icons.Filled.ArrowBack, contentDescription = "Suche schließen") }
                                } else {
                                    IconButton(onClick = { drawerScope.launch { drawerState.open() } }) {
                                        Icon(Icons.Filled.Menu, contentDescription = "Menü")
                                    }
                                }
                            },
                            title = {
                                if (searchActive) {
                                    OutlinedTextField(
                                        value = searchQuery,
                                        onValueChange = { searchQuery = it },
                                        placeholder = { Text("Suchen…") },
                                        singleLine = true,
                                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                        colors = OutlinedTextFieldDefaults.colors(
                                            focusedTextColor = Color.White,
                                            unfocusedTextColor = Color.White,
                                            focusedBorderColor = Color.White,
                                            unfocusedBorderColor = Color.White
                                        ),
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                } else {
                                    // Titles longer than 30 characters get three leading spaces
                                    // before being ellipsized to one line.
                                    val pad = if (titleText.length > 30) "   " else ""
                                    Text(
                                        text = pad + titleText,
                                        color = Color.White,
                                        maxLines = 1,
                                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                    )
                                }
                            },
                            actions = {
                                if (!searchActive) {
                                    // The search, sort and filter actions are shown only outside
                                    // search mode. The sort and filter actions appear only on the
                                    // Episodes page.
                                    IconButton(onClick = { searchActive = true }) {
                                        Icon(Icons.Filled.Search, contentDescription = "Suchen")
                                    }
                                    when (currentPage) {
                                        AppPage.Episodes -> {
                                            Box {
                                                // The menu only sets sortOrder. Re-sorting happens
                                                // in the LaunchedEffect keyed on it.
                                                IconButton(onClick = { sortMenuExpanded = true }) {
                                                    Icon(
                                                        painter = painterResource(id = R.drawable.ic_sort),
                                                        contentDescription = "Sortieren"
                                                    )
                                                }
                                                DropdownMenu(
                                                    expanded = sortMenuExpanded,
                                                    onDismissRequest = { sortMenuExpanded = false },
                                                ) {
                                                    DropdownMenuItem(
                                                        text = { Text("Neu → Alt") },
                                                        onClick = { sortOrder = SortOrder.NewToOld; sortMenuExpanded = false }
                                                    )
                                                    DropdownMenuItem(
                                                        text = { Text("Alt → Neu") },
                                                        onClick = { sortOrder = SortOrder.OldToNew; sortMenuExpanded = false }
                                                    )
                                                    DropdownMenuItem(
                                                        text = { Text("A → Z") },
                                                        onClick = { sortOrder = SortOrder.Vorspringen; sortMenuExpanded = false }
                                                    )
                                                    DropdownMenuItem(
                                                        text = { Text("Z → A") },
                                                        onClick = { sortOrder = SortOrder.Rueckspringen; sortMenuExpanded = false }
                                                    )
                                                }
                                            }

                                            // Pressing while the filter is on always turns it off.
                                            // Pressing while it is off turns it on offline only if
                                            // at least one episode is marked downloaded. Online,
                                            // it turns on only if at least one episode is not
                                            // marked downloaded. Otherwise it stays off.
                                            IconButton(onClick = {
                                                // Toggle-Logik für den Download-Filter
                                                val filterNotActiveYet = !showDownloadedOnly
                                                if (filterNotActiveYet) {
                                                    // prüfen offline
                                                    if (!isOnlineCompat(this@MainActivity) && episodes.any { ep -> prefs.getBoolean("downloaded:${ep.title}", false) }) {
                                                        showDownloadedOnly = true
                                                    } else if (isOnlineCompat(this@MainActivity)) {
                                                        // online aber irgendeine nicht downloaded?
                                                        if (episodes.any { ep -> !prefs.getBoolean("downloaded:${ep.title}", false) }) {
                                                            showDownloadedOnly = true
                                                        }
                                                    }
                                                } else {
                                                    showDownloadedOnly = false
                                                }
                                                prefs.edit().putBoolean("filter_downloaded_only", showDownloadedOnly).apply()
                                            }) {
                                                Icon(
                                                    painter = painterResource(
                                                        id = if (showDownloadedOnly) R.drawable.ic_download
                                                        else R.drawable.ic_download_outline
                                                    ),
                                                    contentDescription = "Filter Download",
                                                    tint = Color.White
                                                )
                                            }
                                        }
                                        AppPage.Settings -> {
                                            // Clearing removes every key in the preferences file,
                                            // including settings, download flags and known URLs.
                                            // Only the three in-memory maps are reset here.
                                            Box {
                                                IconButton(onClick = { actionsExpanded = true }) {
                                                    Icon(Icons.Filled.MoreVert, contentDescription = "Mehr")
                                                }
                                                SettingsOverflowMenu(
                                                    expanded = actionsExpanded,
                                                    onDismiss = { actionsExpanded = false },
                                                    onClear = {
                                                        prefs.edit().clear().apply()
                                                        progressMap = emptyMap()
                                                        durationMap = emptyMap()
                                                        newBadgeUntilMap = emptyMap()
                                                        actionsExpanded = false
                                                    }
                                                )
                                            }
                                        }
                                        else -> {}
                                    }
                                }
                            },
                            colors = TopAppBarDefaults.mediumTopAppBarColors(
                                containerColor = topBarColor,
                                titleContentColor = Color.White,
                                actionIconContentColor = Color.White,
                                navigationIconContentColor = Color.White
                            )
                        )
                    }
                ) { padding ->
                    Box(
                        modifier = Modifier
                            .padding(padding)
                            .fillMaxSize()
                    ) {
                        // Both filters are recomputed from sortedEpisodes on each composition. The
                        // "downloaded:" flags are read straight from preferences, and bumping
                        // downloadRefreshTick forces that reread.
                        when (currentPage) {
                            AppPage.Episodes -> {
                                // Filter auf Basis der Downloads anwenden
                                val listAfterDownloadFilter =
                                    if (showDownloadedOnly) {
                                        // Nur lokal als "downloaded" markierte Episoden anzeigen
                                        sortedEpisodes.filter { ep ->
                                            prefs.getBoolean("downloaded:${ep.title}", false)
                                        }
                                    } else {
                                        // Ungefiltert anzeigen
                                        sortedEpisodes
                                    }

                                // Optionaler Suchfilter (oben)
                                val visibleEpisodes =
                                    if (searchActive && searchQuery.text.isNotBlank()) {
                                        // Case-insensitive substring match on the title or
                                        // description. A blank query leaves the download-filtered
                                        // list unchanged.
                                        listAfterDownloadFilter.filter {
                                            it.title.contains(searchQuery.text, ignoreCase = true) ||
                                                    it.description.contains(searchQuery.text, ignoreCase = true)
                                        }
                                    } else listAfterDownloadFilter

                                // The splash replaces the list entirely until the timer ends, even
                                // though the filtered list has already been computed.
                                if (showSplash) {
                                    Box(
                                        Modifier
                                            .fillMaxSize()
                                            .background(pageBg),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Image(
                                            painter = painterResource(id = R.drawable.podcast_cover),
                                            contentDescription = "Splash",
                                            contentScale = ContentScale.Fit,
                                            modifier = Modifier.size(240.dp)
                                        )
                                    }
                                } else {
                                    // The list gets the filtered items, but playback receives the
                                    // full sortedEpisodes as its queue. A download click records
                                    // the returned id → title mapping through a callback and marks
                                    // the title in progress only if the download started. Playback
                                    // start reports its state changes back through the on…Change
                                    // callbacks and persists each reported duration.
                                    EpisodesList(
                                        logoUrl = logoUrl,
                                        episodes = visibleEpisodes,
                                        downloadRefreshTick = downloadRefreshTick,
                                        isOnline = isOnline,
                                        durationMap = durationMap,
                                        progressMap = progressMap,
                                        isPreparing = isPreparing,
                                        isNextPreparing = isNextPreparing,
                                        position = position,
                                        duration = duration,
                                        autoplayAlways = autoplayAlways,
                                        sortOrder = sortOrder,
                                        playerIsPlaying = playerIsPlaying,
                                        currentlyPlayingTitle = currentlyPlayingTitle,
                                        snackbarHostState = snackbarHostState,
                                        searchActive = searchActive,
                                        showSplash = false, // Splash wird oberhalb behandelt
                                        isDarkMode = darkMode,

                                        newBadgeUntilMap = newBadgeUntilMap,
                                        downloadInProgress = downloadInProgress,
                                        onDownloadClick = { episode ->
                                            val started = downloadEpisode(
                                                context = this@MainActivity,
                                                title = episode.title,
                                                url = episode.mp3Url
                                            ) { id -> downloadIdToTitle[id.toString()] = episode.title }
                                            if (started) downloadInProgress[episode.title] = true
                                        },

                                        onPlayEpisode = { episode, index ->
                                            startRealTimePlayback(
                                                context = this@MainActivity,
                                                sortedEpisodes = sortedEpisodes,
                                                episode = episode,
                                                episodeIndex = index,
                                                progressMap = progressMap,
                                                autoplayAlways = autoplayAlways,
                                                snackbarHostState = snackbarHostState,
                                                scope = drawerScope,
                                                onPreparingChange = { isPreparing = it },
                                                onNextPreparingChange = { isNextPreparing = it },
                                                onCurrentTitleChange = { currentlyPlayingTitle = it },
                                                onDurationSet = { title, dur ->
                                                    prefs.edit().putInt("duration:$title", dur).apply()
                                                    durationMap = durationMap + (title to dur)
                                                },
                                                checkOnline = { isOnline }
                                            )
                                        },

                                        // Sichtbarkeit, Markieren und Resetten
                                        onEpisodeVisible = { title ->
                                            // Wenn noch in der "neu"-Phase → beim Sichtbarwerden direkt entfernen
                                            newBadgeUntilMap[title]?.let { until ->
                                                if (System.currentTimeMillis() < until) {
                                                    // An entry still within its seven days is removed
                                                    // from memory and from preferences as soon as the
                                                    // episode becomes visible.
                                                    newBadgeUntilMap = newBadgeUntilMap - title
                                                    prefs.edit().remove("new_until:$title").apply()
                                                }
                                            }
                                            // Auch abgelaufene Einträge entfernen
                                            if (newBadgeUntilMap.containsKey(title)) {
                                                // An entry whose expiry has already passed is also
                                                // removed here. After this callback, the title
                                                // therefore never has a badge entry.
                                                newBadgeUntilMap = newBadgeUntilMap - title
                                                prefs.edit().remove("new_until:$title").apply()
                                            }
                                        },

                                        onMarkAsDownloaded = { title ->
                                            prefs.edit().putBoolean("downloaded:$title", true).apply()
                                            // Triggert UI Refresh fuer Checkmark
                                            downloadRefreshTick++
                                        },

                                        onResetProgress = { title ->
                                            // Reset Fortschritt und Dauer
                                            prefs.edit().apply {
                                                // Inside the scope function, the bare apply()
                                                // resolves to Editor.apply(), so both removals are
                                                // committed together.
                                                remove("progress:$title")
                                                remove("duration:$title")
                                                apply()
                                            }
                                            progressMap = progressMap - title
                                            durationMap = durationMap - title
                                        }
                                    )
                                }
                            }
                            AppPage.Settings -> {
                                // Each settings callback updates the local state and the matching
                                // preferences key together. The new-episode toggle also
                                // reschedules or cancels the worker, so the stored flag and the
                                // scheduled job stay in step. onNewUntilMap replaces the badge map
                                // entirely.
                                SettingsPage(
                                    autoplay = autoplayAlways,
                                    onAutoplayChange = {
                                        autoplayAlways = it
                                        prefs.edit().putBoolean("autoplay_enabled", it).apply()
                                    },
                                    darkMode = darkMode,
                                    onDarkModeChange = {
                                        darkMode = it
                                        prefs.edit().putBoolean("dark_mode", it).apply()
                                    },
                                    notifyNew = notifyNew,
                                    onNotifyNewChange = { enabled ->
                                        notifyNew = enabled
                                        prefs.edit().putBoolean("notify_new", enabled).apply()
                                        // Worker je nach Setting starten/stoppen
                                        scheduleRssWorker(enabled)
                                    },
                                    themeOn = onBg,
                                    muted = onBgSubtle,
                                    pageBg = pageBg,
                                    onClearProgress = {
                                        // Resume, Durations und NEU-Markierungen loeschen
                                        prefs.edit().apply {
                                            prefs.all.keys
                                                .filter { it.startsWith("progress:") || it.startsWith("duration:") || it.startsWith("new_until:") }
                                                .forEach { remove(it) }
                                        }.apply()
                                        progressMap = emptyMap()
                                        durationMap = emptyMap()
                                        newBadgeUntilMap = emptyMap()
                                    },
                                    onForceSync = {
                                        // Erzwingt einen direkten RSS-Fetch
                                        NewEpisodesWorker.forceSync(this@MainActivity)
                                    },
                                    onNewUntilMap = { resetNewUntilMap ->
                                        newBadgeUntilMap = resetNewUntilMap
                                    }
                                )
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}
