package lanmerix.feature

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

class ScanImageCodec {
    /** Decodes [input], scales it down to at most [maxWidth] pixels wide, copies it to
     *  ARGB_8888 and writes it to [output] with [CardOutline.writeRaw]. Returns false when
     *  [input] can't be decoded. */
    @Throws(IOException::class)
    fun decode(input: String, output: String, maxWidth: Int): Boolean {
        val src = BitmapFactory.decodeFile(input) ?: return false
        val scaled = if (src.width <= maxWidth) src else {
            val h = (src.height * maxWidth.toFloat() / src.width).roundToInt()
            Bitmap.createScaledBitmap(src, maxWidth, h, true)
        }
        val baked = scaled.copy(Bitmap.Config.ARGB_8888, false)
        CardOutline.writeRaw(baked, File(output))
        return true
    }
}
