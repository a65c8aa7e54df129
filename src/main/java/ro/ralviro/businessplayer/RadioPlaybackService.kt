/*
 * Keeps an internet radio stream playing in a foreground service, rebuilding the player after
 * errors, stalls and network returns, and checking with a server every 30 seconds whether playback
 * may go on. Play and stop intents arrive in onStartCommand, which saves the station to shared
 * preferences. restoreAndPlay then rebuilds an ExoPlayer from those preferences, so retries and
 * system restarts take the same path. Player callbacks, the watchdog, retries and network events
 * run on the main-thread handler, and their failures go through failPlayback to a backoff retry.
 * syncOnce runs on a background scheduler, and its results are dropped if sessionGeneration has
 * changed since the sync began.
 */
package ro.ralviro.businessplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class RadioPlaybackService : Service() {
    /**
     * Single background thread used only by syncOnce, so the server calls stay off the main
     * thread.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Retry, watchdog and network-callback work is posted here, so the unsynchronised playback
     * fields are changed from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    private var syncTask: ScheduledFuture<*>? = null
    @Volatile private var stopping = false
    /**
     * Incremented on every play, restart, stop and destroy; a sync captures it before its network
     * calls and discards its result if it no longer matches.
     */
    @Volatile private var sessionGeneration = 0
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Volatile because syncOnce reads it on the scheduler thread to report state.
     */
    @Volatile private var playbackStatus = "IDLE"
    @Volatile private var lastError: String? = null
    /**
     * Drives the retry backoff; reset to zero once the player reaches READY.
     */
    private var consecutiveFailures = 0
    private var prepared = false
    /**
     * Set while a retry runnable is posted, so repeated failures before it runs neither post it
     * again nor raise the failure count.
     */
    private var retryPending = false
    /**
     * Cleared by suspendPlayback; after that, playback, failure handling and retries all do
     * nothing until a new play intent or restart sets it again.
     */
    private var playbackAllowed = true
    /**
     * Elapsed-realtime time of the last seen progress; the watchdog measures stalls from it,
     * together with lastPosition.
     */
    private var lastProgressAt = 0L
    private var lastPosition = -1L

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Redare InStore Radio", NotificationManager.IMPORTANCE_LOW),
        )
        // A returning network triggers a quick retry through networkCallback; the callback is
        // unregistered in onDestroy.
        getSystemService(ConnectivityManager::class.java)
            .registerDefaultNetworkCallback(networkCallback)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                // A new generation makes any sync result still in flight from the previous session
                // be ignored.
                sessionGeneration++
                playbackAllowed = true
                stopping = false
                // The extras are saved before restoreAndPlay reads them back; a missing URL is
                // stored as empty, and restoreAndPlay then returns without playing.
                prefs().edit()
                    .putInt(AppPrefs.KEY_STATION_ID, intent?.getIntExtra(EXTRA_STATION_ID, -1) ?: -1)
                    .putString(AppPrefs.KEY_CHANNEL, intent?.getStringExtra(EXTRA_STATION_NAME).orEmpty())
                    .putString(AppPrefs.KEY_STREAM_URL, intent?.getStringExtra(EXTRA_STREAM_URL).orEmpty())
                    .apply()
                restoreAndPlay()
                startSync()
            }
            ACTION_STOP -> {
                stopPlayer()
                return START_NOT_STICKY
            }
            // Restarted by the system without an intent: resume only when logged in.
            null -> if (!prefs().getString(AppPrefs.KEY_TOKEN, "").orEmpty().isBlank()) {
                sessionGeneration++
                playbackAllowed = true
                stopping = false
                restoreAndPlay()
                startSync()
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, which the branch
        // above handles.
        return if (stopping) START_NOT_STICKY else START_STICKY
    }

    private fun restoreAndPlay() {
        if (stopping || !playbackAllowed) return
        val prefs = prefs()
        val url = prefs.getString(AppPrefs.KEY_STREAM_URL, "").orEmpty()
        val name = prefs.getString(AppPrefs.KEY_CHANNEL, "InStore Radio").orEmpty()
        if (url.isBlank()) return
        // Cancels any pending retry so it cannot rebuild the player a second time right after this
        // one.
        handler.removeCallbacks(retry)
        retryPending = false
        releasePlayer()
        playbackStatus = "BUFFERING"
        lastError = null
        saveState()
        // The service goes to the foreground before the player is built, showing a loading state.
        startForeground(NOTIFICATION_ID, notification(name, "Se încarcă…"))
        acquirePlaybackLocks()
        try {
            // Buffers at least 15 s and at most 90 s, starting after 1 s of audio and resuming
            // after 2 s following a rebuffer.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 90_000, 1_000, 2_000)
                .build()
            val mediaFactory = DefaultMediaSourceFactory(this)
                .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(3))
            val instance = ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaFactory)
                .build()
            player = instance
            // The true argument makes the player handle audio focus itself.
            instance.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            instance.setWakeMode(C.WAKE_MODE_NETWORK)
            instance.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // The listener is bound to this instance, so callbacks from a player that was
                    // already replaced or released are ignored.
                    if (stopping || !playbackAllowed || player !== instance) return
                    when (state) {
                        Player.STATE_READY -> {
                            // Reaching READY resets the backoff and restarts the watchdog's
                            // position baseline.
                            prepared = true
                            lastPosition = -1L
                            lastProgressAt = SystemClock.elapsedRealtime()
                            consecutiveFailures = 0
                            playbackStatus = "PLAYING"
                            lastError = null
                            saveState()
                            getSystemService(NotificationManager::class.java)
                                .notify(NOTIFICATION_ID, notification(name, "În direct"))
                        }
                        Player.STATE_BUFFERING -> {
                            // Clearing prepared makes the watchdog ignore the position, and
                            // resetting lastProgressAt gives each rebuffer a fresh 25 s before a
                            // restart.
                            prepared = false
                            playbackStatus = "BUFFERING"
                            lastProgressAt = SystemClock.elapsedRealtime()
                            saveState()
                            getSystemService(NotificationManager::class.java)
                                .notify(NOTIFICATION_ID, notification(name, "Se reconectează…"))
                        }
                        // A live stream that ends is treated as a dropped connection and retried
                        // after a fixed 250 ms instead of the backoff.
                        Player.STATE_ENDED -> failPlayback("Conexiunea audio s-a închis", 250L)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (!stopping && player === instance) {
                        failPlayback(error.message ?: "Conexiunea audio a fost întreruptă")
                    }
                }
            })
            instance.setMediaItem(MediaItem.fromUri(url))
            instance.playWhenReady = true
            instance.prepare()
            lastProgressAt = SystemClock.elapsedRealtime()
            // First stall check after 2 s; the watchdog then re-posts itself every 2 s.
            handler.postDelayed(watchdog, 2_000)
        } catch (error: Exception) {
            // An exception while building the player is handled like a playback error, so it is
            // retried too.
            failPlayback(error.message ?: error.javaClass.simpleName)
        }
    }

    private val retry = Runnable {
        retryPending = false
        restoreAndPlay()
    }

    // Restarts the stream when the playback position stops advancing for too long.
    private val watchdog = object : Runnable {
        override fun run() {
            if (stopping || !playbackAllowed || player == null) return
            // Position is read only once the player is ready; before that it stays -1 and never
            // counts as progress.
            val position = if (prepared) runCatching { player?.currentPosition ?: -1L }.getOrDefault(-1L) else -1L
            if (position >= 0L && position != lastPosition) {
                lastPosition = position
                lastProgressAt = SystemClock.elapsedRealtime()
            }
            // Example: the last advance was at t=10 s; the checks at 12, 14, … s pass until the
            // one at t=36 s, where 26 s ≥ 25 s fails playback. A failed check does not re-post
            // itself; the next restoreAndPlay posts a new one.
            if (SystemClock.elapsedRealtime() - lastProgressAt >= 25_000L) {
                failPlayback("Conexiunea audio nu a mai progresat. Se reîncearcă…")
            } else {
                handler.postDelayed(this, 2_000)
            }
        }
    }

    private fun scheduleRetry(delayMs: Long? = null) {
        if (stopping || !playbackAllowed || retryPending) return
        retryPending = true
        consecutiveFailures += 1
        // Backoff doubles from 500 ms and is capped at 4 s: failures 1, 2, 3 and 4+ wait 500,
        // 1000, 2000 and 4000 ms. The count still rises when a fixed delay is passed.
        val delay = delayMs ?: minOf(4_000L, 500L shl minOf(consecutiveFailures - 1, 3))
        handler.postDelayed(retry, delay)
    }

    private fun releasePlayer() {
        // The watchdog is removed with the player so a stale check cannot fail the next instance.
        handler.removeCallbacks(watchdog)
        player?.release()
        player = null
        prepared = false
    }

    private fun failPlayback(message: String, retryDelayMs: Long? = null) {
        if (stopping || !playbackAllowed) return
        // Setting player to null here also makes that instance's listener ignore any later
        // callbacks.
        releasePlayer()
        playbackStatus = "ERROR"
        lastError = message
        saveState()
        scheduleRetry(retryDelayMs)
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The callback arrives off the main thread, so its work is posted to the handler. When
            // playback is in error or has no player, any pending backoff is replaced by a 500 ms
            // retry without raising the failure count.
            handler.post {
                if (!stopping && playbackAllowed && (playbackStatus == "ERROR" || player == null)) {
                    handler.removeCallbacks(retry)
                    retryPending = true
                    handler.postDelayed(retry, 500)
                }
            }
        }
    }

    private fun acquirePlaybackLocks() {
        // Locks are not reference-counted, so a single release frees each one however many times
        // it was acquired.
        if (wakeLock?.isHeld != true) {
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "InStoreRadio:Playback")
                .apply { setReferenceCounted(false); acquire() }
        }
        if (wifiLock?.isHeld != true) {
            val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "InStoreRadio:Stream")
                .apply { setReferenceCounted(false); acquire() }
        }
    }

    private fun releasePlaybackLocks() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        if (wifiLock?.isHeld == true) wifiLock?.release()
        wifiLock = null
    }

    /**
     * Stops audio and frees the locks but leaves the service and periodic sync running. Because
     * playbackAllowed is cleared, nothing restarts playback until a new play intent arrives.
     */
    private fun suspendPlayback(status: String, message: String?) {
        playbackAllowed = false
        handler.removeCallbacks(retry)
        retryPending = false
        releasePlayer()
        releasePlaybackLocks()
        playbackStatus = status
        lastError = message
        saveState()
    }

    private fun startSync() {
        // A non-null task that is not cancelled is still scheduled, so a second play intent does
        // not start another sync loop; the first run starts at once.
        if (syncTask?.isCancelled == false) return
        syncTask = scheduler.scheduleWithFixedDelay({ syncOnce() }, 0, 30, TimeUnit.SECONDS)
    }

    private fun syncOnce() {
        if (stopping) return
        // Captured before any network call so later posts can tell whether a stop or new session
        // happened meanwhile.
        val generation = sessionGeneration
        val prefs = prefs()
        val serverUrl = prefs.getString(AppPrefs.KEY_SERVER_URL, "").orEmpty()
        val token = prefs.getString(AppPrefs.KEY_TOKEN, "").orEmpty()
        // Without a server URL or token the sync is skipped.
        if (serverUrl.isBlank() || token.isBlank()) return
        try {
            val api = InStoreApiClient(serverUrl, token)
            api.me()
            // Station ids of zero or less count as none: the station check is skipped and the
            // state is reported without an id.
            val stationId = prefs.getInt(AppPrefs.KEY_STATION_ID, -1).takeIf { it > 0 }
            // A stored station missing from the server's station list suspends playback as
            // inactive.
            if (stationId != null && api.stations().none { it.id == stationId }) {
                handler.post {
                    if (!stopping && generation == sessionGeneration) {
                        suspendPlayback("RADIO INACTIV", null)
                    }
                }
                return
            }
            if (stopping || generation != sessionGeneration) return
            api.reportState(stationId, "0.8.3", playbackStatus, lastError)
        } catch (error: ApiException) {
            // Only 401 and 403 suspend playback; other API errors and any other exception are
            // ignored until the next run 30 s later.
            if (error.statusCode == 401 || error.statusCode == 403) {
                handler.post {
                    if (!stopping && generation == sessionGeneration) {
                        suspendPlayback("SUSPENDED", error.message)
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Tapping the notification opens the activity, and its action sends ACTION_STOP back to this
     * service; the request codes 0 and 1 keep the two pending intents apart.
     */
    private fun notification(name: String, state: String): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(name)
        .setContentText(state)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(
            PendingIntent.getActivity(
                this, 0, Intent(this, InStoreActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .addAction(
            android.R.drawable.ic_media_pause, "Oprește",
            PendingIntent.getService(
                this, 1, Intent(this, RadioPlaybackService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    /**
     * Written asynchronously with apply; the error is stored as an empty string when there is
     * none.
     */
    private fun saveState() {
        prefs().edit()
            .putString(AppPrefs.KEY_STATUS, playbackStatus)
            .putString(AppPrefs.KEY_ERROR, lastError.orEmpty())
            .apply()
    }

    private fun prefs() = AppPrefs.prefs(this)

    private fun stopPlayer() {
        // Setting stopping first makes the listeners, watchdog, retries and network callback
        // ignore anything that fires during teardown.
        stopping = true
        sessionGeneration++
        handler.removeCallbacks(retry)
        retryPending = false
        syncTask?.cancel(true)
        syncTask = null
        releasePlayer()
        releasePlaybackLocks()
        playbackStatus = "OPRIT"
        lastError = null
        saveState()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopping = true
        sessionGeneration++
        handler.removeCallbacksAndMessages(null)
        syncTask?.cancel(true)
        // shutdownNow interrupts a sync that is in progress, and the scheduler cannot be reused
        // afterwards.
        scheduler.shutdownNow()
        getSystemService(ConnectivityManager::class.java)
            .unregisterNetworkCallback(networkCallback)
        releasePlayer()
        releasePlaybackLocks()
        super.onDestroy()
    }

    companion object {
        const val ACTION_PLAY = "ro.ralviro.instore.PLAY"
        const val ACTION_STOP = "ro.ralviro.instore.STOP"
        const val EXTRA_STATION_ID = "station_id"
        const val EXTRA_STATION_NAME = "station_name"
        const val EXTRA_STREAM_URL = "stream_url"
        private const val CHANNEL_ID = "instore_playback"
        private const val NOTIFICATION_ID = 1001
    }
}
