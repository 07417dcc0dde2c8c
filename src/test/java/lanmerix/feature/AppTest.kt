/*
 * Checks the app's startup wiring under Robolectric: the application class and process context,
 * the module bundle, the shared Coil loader's disk cache folder and User-Agent header, what
 * MainActivity shows, and the system bar style in light and night themes. Delegate calls are read
 * from SwiftHalf.received, the ordered record of what the Kotlin side hands to Swift peers.
 * appStart and mainScreen look only at the latest entries rather than the whole list.
 * lifecycleReachesTheDelegate clears the list first, so its assertion sees only its own calls.
 */
package lanmerix.feature

import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.WindowCompat
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import lanmerix.feature.swift.SwiftHalf
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import skip.foundation.Bundle
import skip.foundation.ProcessInfo

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Entries read "peer what" and the app delegate has peer 1, so the "1 " prefix keeps only the
     * delegate's calls.
     */
    private val delegateCalls get() = SwiftHalf.received.filter { it.startsWith("1 ") }

    @Test
    fun appStart() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AndroidAppMain)
        assertSame(app.applicationContext, ProcessInfo.androidContext)
        // Only the application is up here and no activity has been launched, so no delegate call
        // comes after onInit.
        assertEquals("1 onInit", delegateCalls.last())
        assertSame(Bundle.module, _ModuleBundleAccessor_LanmerixFeature().moduleBundle)

        val loader = SingletonImageLoader.get(app)
        // The disk cache must live in an image_cache folder under the app's cache dir, compared as
        // an okio Path.
        assertEquals(File(app.cacheDir, "image_cache").toOkioPath(), loader.diskCache!!.directory)
        // A real 4x4 PNG is served so the loader gets an image it can decode; only the request's
        // header is checked.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
            loader.enqueue(ImageRequest.Builder(app).data(server.url("/card.png").toString()).build())
            // takeRequest waits up to 20 seconds for the loader's background fetch and returns
            // null on timeout, which the !! turns into a failure.
            val request = server.takeRequest(20, TimeUnit.SECONDS)!!
            assertEquals("ReliquaryMTG/1.0 (Android)", request.getHeader("User-Agent"))
        }
    }

    @Test
    fun mainScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper lets Compose run its pending frames before the semantics tree is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val texts = screenTexts(activity)
        println("MainActivity shows: $texts")
        // The whole screen is one text: the root view's body as given by SwiftHalf.
        assertEquals(listOf(SwiftHalf.ROOT_TEXT), texts)
        // Last indexes are compared because older entries from earlier activities may still be in
        // the list.
        assertTrue(delegateCalls.lastIndexOf("1 onInit") < delegateCalls.lastIndexOf("1 onLaunch"))
    }

    @Test
    fun lifecycleReachesTheDelegate() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        SwiftHalf.received.clear()
        controller.resume().pause().stop().destroy()
        controller.get().onLowMemory()
        // Compose's main dispatcher outlives the test: its pending frame must run, or later tests get no frames.
        settle()
        assertEquals(listOf("1 onResume", "1 onPause", "1 onStop", "1 onDestroy", "1 onLowMemory"), delegateCalls)
    }

    private fun lightBars(): Boolean {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The app's own bar style is fixed dark or light, never the framework's automatic one.
        assertFalse(activity.window.isNavigationBarContrastEnforced)
        // True means light status bars, which carry dark icons.
        return WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars
    }

    @Test
    fun lightThemeGivesLightBars() = assertTrue(lightBars())

    @Test
    @Config(qualifiers = "night")
    fun nightThemeGivesDarkBars() = assertFalse(lightBars())
}
