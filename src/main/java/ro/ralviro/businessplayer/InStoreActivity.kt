package ro.ralviro.businessplayer

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.concurrent.Executors

class InStoreActivity : Activity() {
    // Network calls are not allowed on the main thread: they run here and post their result back.
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var stations: List<InStoreApiClient.Station> = emptyList()
    private var selectedStationId: Int? = null
    private lateinit var loginPanel: View
    private lateinit var playerPanel: View
    private lateinit var serverUrlInput: EditText
    private lateinit var locationIdInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var loginError: TextView
    private lateinit var locationText: TextView
    private lateinit var stationsContainer: LinearLayout
    private lateinit var channelText: TextView
    private lateinit var statusText: TextView
    private lateinit var errorText: TextView

    // Follows the state that RadioPlaybackService saves while the screen is shown.
    private val stateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> showState() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instore)
        loginPanel = findViewById(R.id.loginPanel)
        playerPanel = findViewById(R.id.playerPanel)
        serverUrlInput = findViewById(R.id.serverUrlInput)
        locationIdInput = findViewById(R.id.locationIdInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        loginError = findViewById(R.id.loginError)
        locationText = findViewById(R.id.locationText)
        stationsContainer = findViewById(R.id.stationsContainer)
        channelText = findViewById(R.id.channelText)
        statusText = findViewById(R.id.statusText)
        errorText = findViewById(R.id.errorText)

        val prefs = prefs()
        findViewById<TextView>(R.id.deviceText).text = "ID dispozitiv: ${DeviceIdentity.getOrCreate(this)}"
        serverUrlInput.setText(prefs.getString(AppPrefs.KEY_SERVER_URL, null) ?: AppPrefs.PRODUCTION_SERVER_URL)
        locationIdInput.setText(prefs.getString(AppPrefs.KEY_LOCATION_ID, "").orEmpty())
        loginButton.setOnClickListener { login() }
        findViewById<Button>(R.id.startButton).setOnClickListener {
            val station = stations.firstOrNull { it.id == selectedStationId }
            if (station != null) play(station) else errorText.text = "Alege un post de radio."
        }
        findViewById<Button>(R.id.stopButton).setOnClickListener { stopPlayback() }
        findViewById<Button>(R.id.refreshButton).setOnClickListener { loadStations() }
        findViewById<Button>(R.id.logoutButton).setOnClickListener { logout() }

        showPanel()
        if (isLoggedIn()) loadStations()
    }

    override fun onStart() {
        super.onStart()
        prefs().registerOnSharedPreferenceChangeListener(stateListener)
        showState()
    }

    override fun onStop() {
        prefs().unregisterOnSharedPreferenceChangeListener(stateListener)
        super.onStop()
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    private fun login() {
        val serverUrl = serverUrlInput.text.toString().trim()
        val locationId = locationIdInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (serverUrl.isBlank() || locationId.isBlank() || password.isBlank()) {
            loginError.text = "Completează adresa serverului, ID-ul locației și parola."
            return
        }
        loginError.text = ""
        loginButton.isEnabled = false
        val deviceId = DeviceIdentity.getOrCreate(this)
        inBackground({ InStoreApiClient(serverUrl).login(locationId, password, deviceId, BuildConfig.VERSION_NAME) }) { result ->
            loginButton.isEnabled = true
            result.onSuccess {
                prefs().edit()
                    .putString(AppPrefs.KEY_SERVER_URL, serverUrl)
                    .putString(AppPrefs.KEY_TOKEN, it.token)
                    .putString(AppPrefs.KEY_LOCATION_ID, it.locationId)
                    .putString(AppPrefs.KEY_LOCATION_NAME, it.locationName)
                    .apply()
                passwordInput.setText("")
                showPanel()
                loadStations()
            }.onFailure { loginError.text = it.message ?: it.javaClass.simpleName }
        }
    }

    private fun loadStations() {
        val prefs = prefs()
        locationText.text = prefs.getString(AppPrefs.KEY_LOCATION_NAME, "")
        val api = savedApi()
        inBackground({ api.me() to api.stations() }) { result ->
            result.onSuccess { (location, list) ->
                locationText.text = "${location.locationName} (${location.locationId})"
                stations = list
                selectedStationId = prefs.getInt(AppPrefs.KEY_STATION_ID, -1).takeIf { it > 0 }
                    ?: location.selectedStationId
                showStations()
            }.onFailure { errorText.text = it.message ?: it.javaClass.simpleName }
        }
    }

    private fun showStations() {
        stationsContainer.removeAllViews()
        for (station in stations) {
            stationsContainer.addView(Button(this).apply {
                text = if (station.id == selectedStationId) "▶ ${station.name}" else station.name
                setOnClickListener { play(station) }
            })
        }
    }

    private fun play(station: InStoreApiClient.Station) {
        selectedStationId = station.id
        prefs().edit()
            .putInt(AppPrefs.KEY_STATION_ID, station.id)
            .putString(AppPrefs.KEY_STREAM_URL, station.streamUrl)
            .putString(AppPrefs.KEY_LOGO_URL, station.logoUrl)
            .putString(AppPrefs.KEY_CHANNEL, station.name)
            .apply()
        startForegroundService(
            Intent(this, RadioPlaybackService::class.java)
                .setAction(RadioPlaybackService.ACTION_PLAY)
                .putExtra(RadioPlaybackService.EXTRA_STATION_ID, station.id)
                .putExtra(RadioPlaybackService.EXTRA_STATION_NAME, station.name)
                .putExtra(RadioPlaybackService.EXTRA_STREAM_URL, station.streamUrl),
        )
        showStations()
    }

    private fun stopPlayback() {
        startService(Intent(this, RadioPlaybackService::class.java).setAction(RadioPlaybackService.ACTION_STOP))
    }

    private fun logout() {
        stopPlayback()
        val api = savedApi()
        // The token is forgotten here even when the server cannot be reached.
        prefs().edit().remove(AppPrefs.KEY_TOKEN).apply()
        executor.execute { runCatching { api.logout() } }
        stations = emptyList()
        stationsContainer.removeAllViews()
        showPanel()
    }

    private fun showState() {
        val prefs = prefs()
        channelText.text = prefs.getString(AppPrefs.KEY_CHANNEL, "")
        statusText.text = prefs.getString(AppPrefs.KEY_STATUS, "")
        errorText.text = prefs.getString(AppPrefs.KEY_ERROR, "")
    }

    private fun showPanel() {
        val loggedIn = isLoggedIn()
        loginPanel.visibility = if (loggedIn) View.GONE else View.VISIBLE
        playerPanel.visibility = if (loggedIn) View.VISIBLE else View.GONE
    }

    private fun savedApi(): InStoreApiClient {
        val prefs = prefs()
        return InStoreApiClient(
            prefs.getString(AppPrefs.KEY_SERVER_URL, "").orEmpty(),
            prefs.getString(AppPrefs.KEY_TOKEN, "").orEmpty(),
        )
    }

    private fun isLoggedIn() = !prefs().getString(AppPrefs.KEY_TOKEN, "").isNullOrBlank()

    private fun <T> inBackground(work: () -> T, done: (Result<T>) -> Unit) {
        executor.execute {
            val result = runCatching(work)
            handler.post { if (!isDestroyed) done(result) }
        }
    }

    private fun prefs() = AppPrefs.prefs(this)
}
