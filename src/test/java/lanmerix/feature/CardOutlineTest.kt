/*
 * Tests CardOutline on synthetic 600x800 frames: a dark background, optionally with a light
 * rectangle as the card. detect must find the rectangle's four corners within a guide rect, or
 * return null when there is no card. flatten maps those corners onto a bitmap of the requested
 * size, and writeRaw stores a bitmap as a size header followed by RGBA bytes.
 */
package lanmerix.feature

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardOutlineTest {
    /**
     * The card drawn below sits about 10 pixels inside this guide on each side: 160 against 150
     * and 440 against 450.
     */
    private val guide = RectF(150f, 160f, 450f, 579f)

    private fun frame(card: RectF?): Bitmap {
        val frame = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        canvas.drawColor(Color.rgb(40, 40, 40))
        if (card != null) canvas.drawRect(card, Paint().apply { color = Color.rgb(230, 220, 200) })
        return frame
    }

    @Test
    fun detectsAndFlattensACardInsideTheGuide() {
        val corners = CardOutline.detect(frame(RectF(160f, 170f, 440f, 561f)), guide)!!
        // Corners are x,y pairs in the order top-left, top-right, bottom-right, bottom-left, with
        // a 4-pixel tolerance.
        val drawn = floatArrayOf(160f, 170f, 440f, 170f, 440f, 561f, 160f, 561f)
        assertArrayEquals(drawn, corners, 4f)

        val card = CardOutline.flatten(frame(RectF(160f, 170f, 440f, 561f)), corners, 72, 100)
        assertEquals(72, card.width)
        assertEquals(100, card.height)
        // The centre of a 72x100 output is 36,50, which must carry the card's colour.
        assertEquals(Color.rgb(230, 220, 200), card.getPixel(36, 50))

        assertNull(CardOutline.detect(frame(null), guide))
    }

    @Test
    fun writesRawRgbaWithItsSize() {
        val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(0, 0, Color.argb(255, 1, 2, 3))
        bitmap.setPixel(1, 0, Color.argb(255, 250, 128, 0))
        val file = File.createTempFile("card", ".rgba")
        CardOutline.writeRaw(bitmap, file)
        // Width 2 and height 1 come first as little-endian 32-bit ints, then each pixel as
        // R,G,B,A; as signed bytes, 255 is -1, 250 is -6 and 128 is -128.
        val expected = byteArrayOf(2, 0, 0, 0, 1, 0, 0, 0, 1, 2, 3, -1, -6, -128, 0, -1)
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()))
        // No file with the .part suffix may remain beside the output once writeRaw returns.
        assertFalse(File(file.path + ".part").exists())
    }
}
