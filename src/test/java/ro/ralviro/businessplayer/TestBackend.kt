package ro.ralviro.businessplayer

import InStoreBackend
import android.os.Looper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

// Runs the backend stand-in of stubs/ in-process on a free port, on a copy of its shipped data file.
class TestBackend : ExternalResource() {
    val dataFile: File = File.createTempFile("backend", ".properties")
    lateinit var server: InStoreBackend
    val url get() = "http://localhost:${server.port()}"

    override fun before() {
        File("stubs/backend.properties").copyTo(dataFile, overwrite = true)
        server = InStoreBackend(0, dataFile.toPath())
    }

    override fun after() {
        server.stop()
        dataFile.delete()
    }

    fun login() = InStoreApiClient(url).login("magazin-centru", "centru123", "test-device", BuildConfig.VERSION_NAME)
}

// Lets background threads and the main looper's clock move on together until the condition holds.
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condiția nu a fost îndeplinită la timp" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}
