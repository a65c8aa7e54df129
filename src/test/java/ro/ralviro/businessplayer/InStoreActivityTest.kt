package ro.ralviro.businessplayer

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InStoreActivityTest {
    @get:Rule val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPrefs.prefs(app)
    private lateinit var activity: InStoreActivity

    private fun view(id: Int): TextView = activity.findViewById(id)
    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility
    private fun stations(): LinearLayout = activity.findViewById(R.id.stationsContainer)

    private fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activity = Robolectric.buildActivity(InStoreActivity::class.java, launch).setup().get()
    }

    private fun logIn(password: String) {
        view(R.id.serverUrlInput).text = backend.url
        view(R.id.locationIdInput).text = "magazin-centru"
        view(R.id.passwordInput).text = password
        view(R.id.loginButton).performClick()
    }

    private fun loggedIn() {
        start()
        logIn("centru123")
        waitFor { stations().childCount == 3 }
    }

    @Test fun opensOnLoginPanelWithDeviceId() {
        start()
        assertEquals(View.VISIBLE, visibility(R.id.loginPanel))
        assertEquals(View.GONE, visibility(R.id.playerPanel))
        assertTrue(view(R.id.deviceText).text.contains(DeviceIdentity.getOrCreate(app)))
        assertEquals(AppPrefs.PRODUCTION_SERVER_URL, view(R.id.serverUrlInput).text.toString())
    }

    @Test fun logsInAndListsStationsAfterAnEmptyPasswordIsRefused() {
        start()
        logIn("")
        shadowOf(activity.mainLooper).idle()
        assertEquals("Completează adresa serverului, ID-ul locației și parola.", view(R.id.loginError).text.toString())
        assertTrue(view(R.id.loginButton).isEnabled)
        logIn("centru123")
        waitFor { stations().childCount == 3 }
        assertEquals(View.VISIBLE, visibility(R.id.playerPanel))
        assertEquals("Magazin Centru (magazin-centru)", view(R.id.locationText).text.toString())
        assertEquals(listOf("Radio Pop", "▶ Radio Relax", "Radio Clasic"),
            (0 until 3).map { (stations().getChildAt(it) as TextView).text.toString() })
        assertEquals(backend.url, prefs.getString(AppPrefs.KEY_SERVER_URL, ""))
    }

    @Test fun stationTapStartsPlayback() {
        loggedIn()
        stations().getChildAt(0).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(RadioPlaybackService.ACTION_PLAY, intent.action)
        assertEquals(1, intent.getIntExtra(RadioPlaybackService.EXTRA_STATION_ID, -1))
        assertEquals("Radio Pop", intent.getStringExtra(RadioPlaybackService.EXTRA_STATION_NAME))
        assertEquals("${backend.url}/stream/1", intent.getStringExtra(RadioPlaybackService.EXTRA_STREAM_URL))
        assertEquals(1, prefs.getInt(AppPrefs.KEY_STATION_ID, -1))
    }

    @Test fun stopSendsStopToService() {
        loggedIn()
        view(R.id.stopButton).performClick()
        assertEquals(RadioPlaybackService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test fun statusFollowsServicePrefs() {
        loggedIn()
        prefs.edit().putString(AppPrefs.KEY_STATUS, "ERROR").putString(AppPrefs.KEY_ERROR, "Conexiune pierdută").apply()
        shadowOf(activity.mainLooper).idle()
        assertEquals("ERROR", view(R.id.statusText).text.toString())
        assertEquals("Conexiune pierdută", view(R.id.errorText).text.toString())
    }

    @Test fun logoutForgetsTokenAndEndsSession() {
        loggedIn()
        val token = prefs.getString(AppPrefs.KEY_TOKEN, "")!!
        view(R.id.logoutButton).performClick()
        assertEquals(RadioPlaybackService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertEquals(View.VISIBLE, visibility(R.id.loginPanel))
        assertTrue(prefs.getString(AppPrefs.KEY_TOKEN, "").isNullOrEmpty())
        waitFor { runCatching { InStoreApiClient(backend.url, token).me() }.isFailure }
    }
}
