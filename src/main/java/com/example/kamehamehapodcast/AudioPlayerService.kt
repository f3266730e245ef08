/*
 * Plays one streamed episode at a time in a foreground service, steered by start intents carrying
 * an action or an audioUrl, by media session callbacks and by notification buttons, which all lead
 * into the same handle methods. Each new episode gets a fresh ExoPlayer from playAudio, and the
 * player listener answers ready, ended and error by updating the session state, sending
 * package-scoped broadcasts and refreshing the notification. The player, isPrepared and
 * pendingSeek are shared state: a seek asked for before the player is ready waits in pendingSeek.
 * While a player exists, a main-looper runnable broadcasts the position once a second, and when an
 * episode ends a queued next episode may start on its own.
 */
package com.example.kamehamehapodcast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

class AudioPlayerService : Service() {

    /**
     * Null whenever no episode is loaded, after end, error or stop; handlePlay takes null as the
     * cue to rebuild a player from currentUrl.
     */
    private var player: ExoPlayer? = null
    private var currentUrl: String? = null
    private var currentTitle: String? = null
    /**
     * True only from the current player's first STATE_READY until the next releasePlayer or
     * playAudio; it gates real seeks and the position reported to the session.
     */
    private var isPrepared = false

    private lateinit var mediaSession: MediaSessionCompat

    /**
     * NOTIFICATION_ID is reused everywhere, so updateNotification replaces the foreground
     * notification instead of adding another.
     */
    private val CHANNEL_ID = "cheersfrasier_player_channel"
    private val NOTIFICATION_ID = 1

    private var progressHandler: Handler? = null
    private var progressRunnable: Runnable? = null
    /**
     * -1 means no pending seek; a value of 0 or more is a millisecond position used once, either
     * by playAudio right after prepare() or by STATE_READY.
     */
    private var pendingSeek: Int = -1

    // The episode to play when the current one ends, kept with the title it follows, and whether
    // this playback goes on to it.
    private var autoplay = false
    private var nextUrl: String? = null
    private var nextTitle: String? = null
    /**
     * Checked in STATE_ENDED against the title that just finished; a queue set while some other
     * episode played is ignored.
     */
    private var nextFor: String? = null

    /**
     * Added to every player in buildPlayer and removed in releasePlayer, so a released player's
     * callbacks never reach the service.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> {}
                Player.STATE_READY -> {
                    // isPrepared first becomes true here; seeks requested before this point go to
                    // pendingSeek and are made here, once. A TIME_UNSET duration is published as 0.
                    isPrepared = true
                    if (pendingSeek >= 0) { player?.seekTo(pendingSeek.toLong()); pendingSeek = -1 }
                    mediaSession.setMetadata(
                        MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle ?: "")
                            .putLong(
                                MediaMetadataCompat.METADATA_KEY_DURATION,
                                player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L
                            )
                            .build()
                    )
                    // Reports PLAYING or PAUSED by whether playback has already begun, since
                    // playWhenReady may not have taken effect yet.
                    updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
                    startProgressUpdates()
                    sendNow()
                    updateNotification()
                }
                // Broadcasts go out while the finished player and its title still exist, since
                // sendComplete reads the duration; only after the release may the next episode
                // start.
                Player.STATE_ENDED -> {
                    stopProgressUpdates()
                    sendComplete()
                    sendBroadcast(Intent("AUDIO_COMPLETED").apply {
                        setPackage(packageName)
                        putExtra("episodeTitle", currentTitle)
                    })
                    updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
                    releasePlayer()
                    updateNotification()
                    val url = nextUrl
                    // Example: SET_NEXT came while "Folge 3" played, so nextFor is "Folge 3"; when
                    // it ends, the titles match and the queued episode starts. Had "Folge 5" been
                    // started meanwhile, onStartCommand would have cleared nextUrl.
                    if (autoplay && url != null && nextFor == currentTitle) {
                        currentUrl = url
                        currentTitle = nextTitle
                        // Clearing nextUrl keeps the same episode from being chained again;
                        // autoplay stays on, so a fresh SET_NEXT can queue another.
                        nextUrl = null
                        playAudio(url, currentTitle ?: "Unbekannte Episode")
                        updateNotification()
                    }
                }
                Player.STATE_IDLE -> {
                    // no-op
                }
            }
        }

        // Fires on every switch between playing and not playing, buffering stalls included,
        // keeping session, broadcast and the notification's Play/Pause button in step.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updatePlaybackState(if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
            sendNow()
            updateNotification()
        }

        // currentUrl and currentTitle survive the release, so a later Play rebuilds the player and
        // retries from zero or from pendingSeek.
        override fun onPlayerError(error: PlaybackException) {
            sendError()
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR)
            releasePlayer()
            updateNotification()
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Controllers of the session, such as headset or lock screen buttons, reach the same
        // handlers as the intent actions, with 15-second skips.
        mediaSession = MediaSessionCompat(this, "AudioPlayerService").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { handlePlay() }
                override fun onPause() { handlePause() }
                override fun onStop() { handleStop() }
                override fun onSeekTo(pos: Long) { handleSeek(pos.toInt()) }
                override fun onFastForward() { handleSeekRelative(15000) }
                override fun onRewind() { handleSeekRelative(-15000) }
            })
            isActive = true
        }

        createNotificationChannel()
    }

    /**
     * Control actions are handled and return at once; any other intent, null included, is taken as
     * a request to play its audioUrl. START_NOT_STICKY on every path means the system does not
     * restart the service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Externe Aktionen
        when (intent?.action) {
            "ACTION_STOP" -> { handleStop(); return START_NOT_STICKY }
            "ACTION_PAUSE" -> { handlePause(); return START_NOT_STICKY }
            "ACTION_PLAY" -> { handlePlay(); return START_NOT_STICKY }
            "ACTION_REWIND_15" -> { handleSeekRelative(-15_000); return START_NOT_STICKY }
            "ACTION_FORWARD_15" -> { handleSeekRelative(15_000); return START_NOT_STICKY }
            "SEEK_TO" -> {
                // -1 is the default for a missing extra, and negative targets are ignored.
                val target = intent?.getIntExtra("seekTo", -1) ?: -1
                if (target >= 0) handleSeek(target)
                return START_NOT_STICKY
            }
            "ACTION_SET_NEXT" -> {
                nextUrl = intent.getStringExtra("nextUrl")
                nextTitle = intent.getStringExtra("nextTitle")
                // If nothing has played yet, nextFor becomes null, and the next play request,
                // whose title is never null, then drops the queue.
                nextFor = currentTitle
                return START_NOT_STICKY
            }
        }

        // Neue Wiedergabe starten?
        val audioUrl = intent?.getStringExtra("audioUrl")
        val episodeTitle = intent?.getStringExtra("episodeTitle") ?: "Unbekannte Episode"
        val startFrom = intent?.getIntExtra("startFrom", -1) ?: -1
        // A missing startFrom leaves any earlier pending seek in place instead of clearing it.
        if (startFrom >= 0) pendingSeek = startFrom
        // Read afresh on each play request, so every start has to ask for autoplay again.
        autoplay = intent?.getBooleanExtra("autoplay", false) ?: false
        // The queued episode survives only if this request replays the title it was queued for.
        if (episodeTitle != nextFor) nextUrl = null

        currentTitle = episodeTitle
        currentUrl = audioUrl
        // With a missing or blank URL the service stops, and onDestroy releases any player.
        if (audioUrl != null && audioUrl.isNotBlank()) {
            playAudio(audioUrl, episodeTitle)
            val notification = createNotification(episodeTitle)
            // From Android 10 on, the three-argument form declares the media-playback foreground
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } else {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun handlePlay() {
        player?.let {
            // On a prepared player, Play only resumes, and a player still loading starts on its
            // own. With no player (after end or error), it rebuilds the player from currentUrl,
            // starting at pendingSeek or at zero.
            if (isPrepared) {
                if (it.isPlaying.not()) {
                    it.play()
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    startProgressUpdates()
                    sendNow()
                    updateNotification()
                }
            }
            return
        }
        // Both fields come from the last play request, or from the autoplay chain in STATE_ENDED.
        if (currentUrl != null && currentTitle != null) playAudio(currentUrl!!, currentTitle!!)
    }

    private fun handlePause() {
        player?.let {
            if (it.isPlaying) {
                it.pause()
                updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
                sendNow()
                updateNotification()
            }
        }
    }

    private fun handleStop() {
        stopProgressUpdates()
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
        sendStopped()
        releasePlayer()
        // true takes the notification away, and the service stops itself.
        stopForeground(true)
        stopSelf()
    }

    private fun handleSeek(positionMs: Int) {
        // Without a prepared player the target is kept in pendingSeek: a player still loading
        // seeks to it once ready, and else playAudio applies it after the next prepare().
        if (player == null || !isPrepared) {
            pendingSeek = positionMs
            return
        }
        // Example: with a duration of 1_800_000 ms, a request for 2_000_000 seeks to 1_800_000;
        // with an unknown duration safeDur gives 0, so every seek lands at 0.
        val d = safeDur()
        val target = positionMs.coerceIn(0, d)
        player?.seekTo(target.toLong())
        updatePlaybackState(if (player?.isPlaying == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
        sendNow()
        // Restarts the loop, which sends a tick at once and revives it if it had stopped.
        startProgressUpdates()
    }

    /**
     * Example: at 10_000 ms, rewinding by 15_000 gives -5_000, clamped to 0. Without a ready
     * player both helpers may give 0, so the result 0 goes to pendingSeek.
     */
    private fun handleSeekRelative(deltaMs: Int) {
        val d = safeDur()
        val cur = safePos()
        handleSeek((cur + deltaMs).coerceIn(0, d))
    }

    private fun buildPlayer(): ExoPlayer {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("CheersFrasierPodcast/1.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
        // DefaultDataSource wraps the HTTP factory, so local URIs such as file or content ones
        // still resolve.
        val dsFactory = DefaultDataSource.Factory(this, httpFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(dsFactory)
        return ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // true makes ExoPlayer manage audio focus, pausing or ducking when another app
                // takes it.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(),
                    true
                )
                // WAKE_MODE_NETWORK holds a CPU and a Wi-Fi wake lock while playing, so streaming
                // goes on with the screen off.
                setWakeMode(C.WAKE_MODE_NETWORK)
                addListener(playerListener)
            }
    }

    /**
     * The old player is released first, so only one player with one listener exists at any time.
     */
    private fun playAudio(url: String, episodeTitle: String) {
        releasePlayer()
        isPrepared = false

        val newPlayer = buildPlayer()
        player = newPlayer
        newPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url)))

        mediaSession.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episodeTitle)
                .build()
        )

        newPlayer.prepare()
        // Applied right after prepare() and then cleared, so STATE_READY does not seek again.
        if (pendingSeek >= 0) {
            newPlayer.seekTo(pendingSeek.toLong())
            pendingSeek = -1
        }
        // Playback starts by itself once enough is buffered, and STATE_READY then sets isPrepared.
        newPlayer.playWhenReady = true
    }

    private fun releasePlayer() {
        // Progress updates stop first so the runnable never reads a released player; exceptions
        // are swallowed so player and isPrepared are reset in every case.
        try {
            stopProgressUpdates()
            player?.removeListener(playerListener)
            player?.release()
        } catch (_: Exception) { }
        player = null
        isPrepared = false
    }

    /**
     * Builds the whole notification anew from current state; with no title passed,
     * createNotification falls back to currentTitle.
     */
    private fun updateNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, createNotification())
    }

    private fun createNotification(episodeTitle: String? = null): Notification {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val piMain = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Request codes 11 to 15 give each button its own PendingIntent, carrying only an action
        // that onStartCommand dispatches.
        fun intentFor(action: String, reqCode: Int): PendingIntent {
            val i = Intent(this, AudioPlayerService::class.java).apply { this.action = action }
            return PendingIntent.getService(this, reqCode, i, PendingIntent.FLAG_IMMUTABLE)
        }

        val piRew = intentFor("ACTION_REWIND_15", 11)
        val piPlay = intentFor("ACTION_PLAY", 12)
        val piPause = intentFor("ACTION_PAUSE", 13)
        val piStop = intentFor("ACTION_STOP", 14)
        val piFwd = intentFor("ACTION_FORWARD_15", 15)

        // The middle button reads Pause while playing and Play otherwise, so it flips on each
        // refresh.
        val isPlaying = player?.isPlaying == true

        val playPauseAction = if (isPlaying) {
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", piPause)
        } else {
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", piPlay)
        }

        // setShowActionsInCompactView(0, 1, 3) indexes the four added actions, picking rewind,
        // play/pause and forward, so Stop shows only when expanded.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Cheers, Frasier!")
            .setContentText(episodeTitle ?: currentTitle ?: "Wiedergabe")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(piMain)
            .addAction(android.R.drawable.ic_media_rew, "15s zurück", piRew)
            .addAction(playPauseAction)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", piStop)
            .addAction(android.R.drawable.ic_media_ff, "15s vor", piFwd)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1, 3)
            )
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8 on; IMPORTANCE_LOW posts the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Cheers, Frasier! Player",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
                description = "Wiedergabe-Steuerung für Cheers, Frasier!"
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Only one progress loop runs, since the old runnable is removed before a new one is posted;
     * the first tick runs at once, then every 1000 ms.
     */
    private fun startProgressUpdates() {
        if (progressHandler == null) progressHandler = Handler(Looper.getMainLooper())
        progressRunnable?.let { progressHandler?.removeCallbacks(it) }

        progressRunnable = object : Runnable {
            override fun run() {
                // With no player the runnable does not post itself again, so the loop ends on its
                // own.
                player?.let {
                    updatePlaybackState(if (it.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
                    sendBroadcast(Intent("AUDIO_PROGRESS_UPDATE").apply {
                        setPackage(packageName)
                        putExtra("position", safePos())
                        putExtra("duration", safeDur())
                        putExtra("isPlaying", it.isPlaying)
                        putExtra("isPrepared", isPrepared)
                        putExtra("episodeTitle", currentTitle)
                    })
                    progressHandler?.postDelayed(this, 1000)
                }
            }
        }
        progressHandler?.post(progressRunnable!!)
    }

    private fun stopProgressUpdates() {
        // Clears every callback on the handler, and the progress runnable is the only one posted
        // there.
        progressHandler?.removeCallbacksAndMessages(null)
    }

    private fun sendNow() {
        val p = player ?: return
        sendBroadcast(Intent("AUDIO_PROGRESS_UPDATE").apply {
            setPackage(packageName)
            putExtra("position", safePos())
            putExtra("duration", safeDur())
            putExtra("isPlaying", p.isPlaying)
            putExtra("isPrepared", isPrepared)
            putExtra("episodeTitle", currentTitle)
        })
    }

    /**
     * Position equals duration, so listeners see the episode as played to the end.
     */
    private fun sendComplete() {
        val d = safeDur()
        sendBroadcast(Intent("AUDIO_PROGRESS_UPDATE").apply {
            setPackage(packageName)
            putExtra("position", d)
            putExtra("duration", d)
            putExtra("isPlaying", false)
            putExtra("isPrepared", isPrepared)
            putExtra("episodeTitle", currentTitle)
        })
    }

    private fun sendError() {
        sendBroadcast(Intent("AUDIO_ERROR").apply {
            setPackage(packageName)
            putExtra("episodeTitle", currentTitle)
        })
    }

    private fun sendStopped() {
        sendBroadcast(Intent("AUDIO_STOPPED").apply {
            setPackage(packageName)
            putExtra("episodeTitle", currentTitle)
        })
    }

    private fun updatePlaybackState(state: Int) {
        // Before the player is ready the session is given position 0.
        val pos = if (isPrepared) safePos().toLong() else 0L
        val actions =
            PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_SEEK_TO or
                    PlaybackStateCompat.ACTION_FAST_FORWARD or
                    PlaybackStateCompat.ACTION_REWIND
        // Speed 1.0 lets controllers extrapolate the position between updates; 0 holds it still.
        val speed = if (state == PlaybackStateCompat.STATE_PLAYING) 1.0f else 0f
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, pos, speed)
                .build()
        )
        mediaSession.isActive = true
    }

    // Helpers
    private fun safeDur(): Int {
        // No player or a TIME_UNSET duration both give 0, which callers treat as an unknown
        // length.
        val d = player?.duration ?: C.TIME_UNSET
        return if (d == C.TIME_UNSET) 0 else d.coerceAtLeast(0).toInt()
    }
    private fun safePos(): Int {
        val p = player ?: return 0
        val d = safeDur()
        // Clamped into 0 to duration, so with an unknown duration the position also reads 0.
        val pos = p.currentPosition.coerceAtLeast(0).toInt()
        return pos.coerceIn(0, d)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Hands the running service the episode that follows the one it plays. */
        fun setNextMediaItem(context: Context, url: String, title: String) {
            // Goes through onStartCommand, where nextFor is taken from the title playing when the
            // intent is delivered.
            context.startService(Intent(context, AudioPlayerService::class.java).apply {
                action = "ACTION_SET_NEXT"
                putExtra("nextUrl", url)
                putExtra("nextTitle", title)
            })
        }
    }

    /**
     * Only calls super, so removing the task does not stop playback here.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        stopProgressUpdates()
        releasePlayer()
        stopForeground(true)
        mediaSession.isActive = false
        mediaSession.release()
        // Sent after the release; after handleStop, which already broadcast AUDIO_STOPPED,
        // receivers get it a second time.
        sendStopped()
        super.onDestroy()
    }
}
