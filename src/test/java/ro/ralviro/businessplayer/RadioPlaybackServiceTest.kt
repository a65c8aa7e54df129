package ro.ralviro.businessplayer

import android.app.Notification
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadioPlaybackServiceTest {
    @get:Rule val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPrefs.prefs(app)
    private val services = mutableListOf<ServiceController<RadioPlaybackService>>()
    private var token = ""

    // Prefs as a login leaves them.
    @Before fun logIn() {
        token = backend.login().token
        prefs.edit().putString(AppPrefs.KEY_SERVER_URL, backend.url).putString(AppPrefs.KEY_TOKEN, token).apply()
    }

    @After fun destroy() = services.forEach { it.destroy() }

    private fun service(intent: Intent?) =
        Robolectric.buildService(RadioPlaybackService::class.java).also { services += it }.create()
            .apply { get().onStartCommand(intent, 0, services.size) }

    private fun play(streamUrl: String = "${backend.url}/stream/2") = service(
        Intent(app, RadioPlaybackService::class.java).setAction(RadioPlaybackService.ACTION_PLAY)
            .putExtra(RadioPlaybackService.EXTRA_STATION_ID, 2)
            .putExtra(RadioPlaybackService.EXTRA_STATION_NAME, "Radio Relax")
            .putExtra(RadioPlaybackService.EXTRA_STREAM_URL, streamUrl),
    )

    private fun status() = prefs.getString(AppPrefs.KEY_STATUS, "")

    @Test fun playGoesForegroundThenPlaysTheStream() {
        val notification = shadowOf(play().get()).lastForegroundNotification
        assertEquals("Radio Relax", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("BUFFERING", status())
        waitFor { status() == "PLAYING" }
    }

    @Test fun notificationStopActionStopsTheService() {
        val service = play().get()
        val action = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Oprește", action.title)
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
        assertEquals("OPRIT", status())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun syncReportsTheStationToTheBackend() {
        play()
        waitFor { backend.server.lastStates["magazin-centru"]?.get("station_id") == "2" }
    }

    @Test fun unknownTokenSuspendsWithBackendMessage() {
        InStoreApiClient(backend.url, token).logout()
        play()
        waitFor { status() == "SUSPENDED" }
        assertEquals("Sesiunea a expirat. Autentifică-te din nou.", prefs.getString(AppPrefs.KEY_ERROR, ""))
    }

    @Test fun stationRemovedFromBackendSuspends() {
        backend.dataFile.writeText(backend.dataFile.readText().replace("station.2.name", "#"))
        play()
        waitFor { status() == "RADIO INACTIV" }
    }

    @Test fun failedStreamRetriesAfterBackoff() {
        play("${backend.url}/stream/99")
        waitFor { status() == "ERROR" }
        assertTrue(prefs.getString(AppPrefs.KEY_ERROR, "")!!.isNotBlank())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(440))
        assertEquals("ERROR", status())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("BUFFERING", status())
    }

    @Test fun restartWithoutIntentResumesOnlyWithToken() {
        prefs.edit().putString(AppPrefs.KEY_STREAM_URL, "${backend.url}/stream/2").remove(AppPrefs.KEY_TOKEN).apply()
        assertNull(shadowOf(service(null).get()).lastForegroundNotification)
        prefs.edit().putString(AppPrefs.KEY_TOKEN, token).apply()
        service(null)
        assertEquals("BUFFERING", status())
    }
}
