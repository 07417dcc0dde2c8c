/*
 * Tests CardScanEngine and ScanImageCodec under Robolectric. Scans use a debug path: a JPEG is
 * saved as scanner-test.jpg in filesDir, the engine is composed, and await polls takeResult until
 * a JSON result appears. A result holds the recognised lines with positions relative to the card
 * and confidences, the frame size, the card quad when a card was found, and the path of a raw RGBA
 * image in cacheDir. The camera tests answer or pre-grant the CAMERA permission and expect a
 * failed start, since Robolectric has no camera. The codec tests check scaling to a maximum width,
 * keeping narrow images and refusing non-images.
 */
package lanmerix.feature

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import skip.ui.ComposeContext

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A 640x940 frame, the shape of the 320x470 screen: a dark table, maybe a light card, dark text. */
    private fun frame(card: Boolean, vararg lines: String): Bitmap {
        val frame = Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        // Without a card, the whole frame has the card's colour, so the text lies on a light
        // ground with no edges to find.
        canvas.drawColor(if (card) Color.rgb(40, 40, 40) else Color.rgb(235, 230, 215))
        // The card spans 380 by 531 frame pixels; its width 380 is what line x positions are
        // measured against.
        if (card) canvas.drawRect(RectF(130f, 205f, 510f, 736f), Paint().apply { color = Color.rgb(235, 230, 215) })
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 30f; typeface = Typeface.DEFAULT_BOLD }
        // Each line starts at x 160, 30 pixels inside the card's left edge, and lines are 150
        // pixels apart.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 160f, 300f + 150f * i, ink) }
        return frame
    }

    private fun write(bitmap: Bitmap, file: File) = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }

    /**
     * Width and height are the first eight bytes of a raw image, as little-endian 32-bit ints.
     */
    private fun header(file: File) = ByteBuffer.wrap(file.readBytes(), 0, 8).order(ByteOrder.LITTLE_ENDIAN).let { it.int to it.int }

    /**
     * Polls up to 600 times, running main-thread work and sleeping 50 ms between tries, then fails
     * naming what never came.
     */
    private fun await(what: String, value: () -> Any?): Any {
        repeat(600) {
            value()?.let { return it }
            settle()
            Thread.sleep(50)
        }
        throw AssertionError("no $what")
    }

    /** The first result of a scan of [frame] through the debug image path. */
    private fun scan(frame: Bitmap): Pair<CardScanEngine, JSONObject> {
        write(frame, File(app.filesDir, "scanner-test.jpg"))
        val engine = CardScanEngine()
        showInActivity { engine.Compose(ComposeContext()) }
        assertEquals("scanning", engine.status)
        return engine to JSONObject(await("result") { engine.takeResult() } as String)
    }

    @Test
    fun debugImageIsScannedIntoOneResult() {
        val (engine, result) = scan(frame(true, "LIGHTNING BOLT", "INSTANT"))
        // One scan gives one result, and taking it consumes it, so a second take right away gives
        // null.
        assertNull(engine.takeResult())
        val lines = result.getJSONArray("lines").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        assertEquals(listOf("LIGHTNING BOLT", "INSTANT"), lines.map { it.getString("text") })
        for (line in lines) {
            // x is relative to the card: 30 pixels in from its edge over a width of 380 is about
            // 0.079; c is the confidence.
            assertEquals(30.0 / 380, line.getDouble("x"), 0.03)
            assertTrue(line.getDouble("c") in 0.5..1.0)
        }
        assertTrue(lines[0].getDouble("y") < lines[1].getDouble("y"))
        assertEquals(640 to 940, result.getInt("frameWidth") to result.getInt("frameHeight"))
        val quad = result.getJSONArray("quad").let { array -> DoubleArray(8) { array.getDouble(it) } }
        // The quad is the card's corners as fractions of the frame width and height, clockwise
        // from top-left.
        val drawn = doubleArrayOf(130.0 / 640, 205.0 / 940, 510.0 / 640, 205.0 / 940, 510.0 / 640, 736.0 / 940, 130.0 / 640, 736.0 / 940)
        assertArrayEquals(drawn, quad, 0.01)
        val image = File(result.getString("image"))
        assertEquals(app.cacheDir, image.parentFile)
        // The image is written in cacheDir under one of the three names scan-0 to scan-2.
        assertTrue(image.name.matches(Regex("scan-[012]\\.rgba")))
        // The saved image is 488x680, not the 640x940 frame size.
        assertEquals(488 to 680, header(image))

        // After stop, a result already in flight may still arrive, so one is drained after 3
        // seconds; a second later nothing new may appear.
        engine.stop()
        Thread.sleep(3000)
        engine.takeResult()
        Thread.sleep(1000)
        assertNull(engine.takeResult())
    }

    @Test
    fun withoutACardTheImageNeedsTwoLines() {
        val (first, read) = scan(frame(false, "LIGHTNING BOLT", "INSTANT"))
        first.stop()
        // Without card edges there is no quad, yet two recognised lines are enough for an image to
        // be saved.
        assertFalse(read.has("quad"))
        assertEquals(2, read.getJSONArray("lines").length())
        assertTrue(File(read.getString("image")).exists())

        val (second, blank) = scan(frame(false))
        second.stop()
        assertFalse(blank.has("quad"))
        assertEquals(0, blank.getJSONArray("lines").length())
        // A frame with no lines saves no image, so the result has no image key.
        assertFalse(blank.has("image"))
    }

    @Test
    fun cameraPermissionAnswer() {
        fun answer(result: Int): CardScanEngine {
            val engine = CardScanEngine()
            val activity = showInActivity { engine.Compose(ComposeContext()) }
            // Composing the engine without the permission must request CAMERA alone.
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
            // Delivering the result does not change the app's permission state under Robolectric,
            // so a grant is applied first to keep the two consistent.
            if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(result))
            settle()
            return engine
        }
        // A denial leaves the status at "denied".
        assertEquals("denied", answer(PERMISSION_DENIED).status)
        // Granted in the dialog, the camera is started: here it fails, as there is none.
        val granted = answer(PERMISSION_GRANTED)
        await("camera start") { granted.status.takeIf { it.startsWith("failed: ") } }
        granted.stop()
    }

    @Test
    fun cameraStartFailsWithoutACamera() {
        shadowOf(app).grantPermissions(CAMERA)
        val engine = CardScanEngine()
        val activity = showInActivity { engine.Compose(ComposeContext()) }
        // With the permission already granted, no request is made and the engine goes straight to
        // starting the camera.
        assertNull(shadowOf(activity).lastRequestedPermission)
        val status = await("failure") { engine.status.takeIf { it.startsWith("failed: ") } }
        println("camera: $status")
        // The torch call after a failed start must not throw, and hasTorch stays false.
        engine.setTorch(true)
        engine.stop()
        assertFalse(engine.hasTorch)
    }

    @Test
    fun decodeScalesDownToTheMaximumWidth() {
        val input = File(app.cacheDir, "wide.jpg")
        write(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, input)
        val output = File(app.cacheDir, "wide.rgba")
        // decode takes an input path, an output path and a maximum width; 200x100 scaled to width
        // 50 keeps its aspect at 50x25.
        assertTrue(ScanImageCodec().decode(input.path, output.path, 50))
        assertEquals(50 to 25, header(output))
        // The file size is the 8-byte header plus 50 * 25 * 4 pixel bytes, 5008 bytes in all.
        assertEquals(8L + 50 * 25 * 4, output.length())
    }

    @Test
    fun decodeKeepsNarrowImagesAndRefusesOthers() {
        val input = File(app.cacheDir, "narrow.jpg")
        write(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), input)
        val output = File(app.cacheDir, "narrow.rgba")
        // An image narrower than the maximum width keeps its size.
        assertTrue(ScanImageCodec().decode(input.path, output.path, 400))
        assertEquals(200 to 100, header(output))

        val text = File(app.cacheDir, "notes.txt").apply { writeText("not an image") }
        // A file that is not an image makes decode return false.
        assertFalse(ScanImageCodec().decode(text.path, output.path, 400))
    }
}
