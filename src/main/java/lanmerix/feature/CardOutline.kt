package lanmerix.feature

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Finds the four outer corners of the physical card in one frame, so it can be
 * flattened square.
 *
 * The image is turned into luminance and an edge strength at every pixel,
 * a line is searched for along each of the four sides of the on-screen frame,
 * and the card is the four-sided polygon those lines walk through.
 */
object CardOutline {

    private class Line(
        /** true if it runs left-right, so it is indexed by y. */
        val horizontal: Boolean,

        /** y at the pivot, x at the pivot. */
        val offset: Float,

        val slope: Float,

        /** Fixed point along the line. */
        val pivot: Float,
    )

    /** Width over height of a standard 63x88 mm card. */
    const val ASPECT = 63.0 / 88.0

    /** Width the frame is scaled down to before searching. */
    private const val WORK_WIDTH = 360

    /** Gradient at or above which a sample counts as a strong edge. */
    private const val EDGE = 70f

    /**
     * The four corners of the card in [frame], in frame pixels clockwise from
     * the top-left ([x, y] interleaved: TL, TR, BR, BL), or null if no
     * card-shaped outline was found.
     *
     * [guide] is where the boxes sit over the feed. Lines are searched for
     * around its sides and the result is checked against it.
     */
    fun detect(frame: Bitmap, guide: RectF): FloatArray? {
        // A 1440-wide frame gives scale 0.25, so a 1920-high frame is searched at 360x480.
        val scale = WORK_WIDTH / frame.width.toFloat()
        val w = WORK_WIDTH
        val h = (frame.height * scale).roundToInt().coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(frame, w, h, true)

        val argb = IntArray(w * h)
        small.getPixels(argb, 0, w, 0, 0, w, h)
        // The scaled bitmap can be the frame itself when no scaling was needed, and that one
        // belongs to the caller.
        if (small != frame) small.recycle()

        val gray = FloatArray(w * h)
        for (i in gray.indices) {
            val c = argb[i]
            // Bits 16-23 are red, 8-15 green, 0-7 blue, weighted 0.299, 0.587 and 0.114.
            gray[i] = 0.299f * (c shr 16 and 0xff) +
                0.587f * (c shr 8 and 0xff) +
                0.114f * (c and 0xff)
        }

        val gx = FloatArray(w * h)  // vertical edges
        val gy = FloatArray(w * h)  // horizontal edges
        // Sobel kernels. The one-pixel border stays 0, and bestLine samples only inside it.
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val i = y * w + x
                val tl = gray[i - w - 1]
                val t = gray[i - w]
                val tr = gray[i - w + 1]
                val l = gray[i - 1]
                val r = gray[i + 1]
                val bl = gray[i + w - 1]
                val b = gray[i + w]
                val br = gray[i + w + 1]

                // Absolute value, so light-to-dark and dark-to-light edges score the same.
                gx[i] = abs(tr + 2 * r + br - (tl + 2 * l + bl))
                gy[i] = abs(bl + 2 * b + br - (tl + 2 * t + tr))
            }
        }

        // The guide is in frame pixels; scaled to match the working image.
        val g = RectF(
            guide.left * scale, guide.top * scale,
            guide.right * scale, guide.bottom * scale,
        )

        // Horizontal sides read gy, vertical sides gx. outward -1 means the outside lies above or
        // to the left.
        val top = bestLine(gy, w, h, horizontal = true, at = g.top, span = g, outward = -1) ?: return null
        val bottom = bestLine(gy, w, h, horizontal = true, at = g.bottom, span = g, outward = +1) ?: return null
        val left = bestLine(gx, w, h, horizontal = false, at = g.left, span = g, outward = -1) ?: return null
        val right = bestLine(gx, w, h, horizontal = false, at = g.right, span = g, outward = +1) ?: return null

        val corners = floatArrayOf(
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        )
        // Filled TL, TR, BR, BL, the order isCardShaped and flatten expect.
        intersect(top, left).copyInto(corners, 0)
        intersect(top, right).copyInto(corners, 2)
        intersect(bottom, right).copyInto(corners, 4)
        intersect(bottom, left).copyInto(corners, 6)

        // Back to frame pixels - everything above ran at [WORK_WIDTH].
        for (i in corners.indices) corners[i] /= scale

        // Compared against the unscaled guide, so the corners must already be in frame pixels.
        return corners.takeIf { isCardShaped(it, guide) }
    }

    /**
     * The strongest straight line near [at], sampled only inside [span].
     *
     * For every offset within a band around [at] the best-scoring slope is
     * kept. The candidates are then walked from the outside in ([outward] is
     * the side that counts as outside): the first one with enough support is
     * taken and followed while the score keeps rising.
     */
    private fun bestLine(
        gradient: FloatArray, w: Int, h: Int, horizontal: Boolean, at: Float, span: RectF, outward: Int,
    ): Line? {
        class Candidate(val line: Line, val score: Float, val coverage: Float)

        val extent = if (horizontal) span.width() else span.height()
        val across = if (horizontal) span.height() else span.width()
        // The outer 15% at each end is left out so samples stay off the corners.
        val start = (if (horizontal) span.left else span.top) + extent * 0.15f
        val end = (if (horizontal) span.right else span.bottom) - extent * 0.15f
        val pivot = (start + end) / 2f

        // A guide 200 pixels across gives a band of 44: offsets at-44 to at+44 in steps of 1, each
        // tried with 21 slopes from -0.20 to 0.20.
        val band = across * 0.22f  // how far the rim may have drifted from the overlay
        val samples = 64
        val sampleStep = (end - start) / (samples - 1)

        val best = mutableListOf<Candidate>()
        var topScore = 0f
        val slopeStep = 2
        var offset = at - band
        while (offset <= at + band) {
            var winner: Candidate? = null
            for (slopeI in -20..20 step slopeStep) {
                val slope = slopeI * 0.01f

                // The offset is the line's position at the pivot (its midpoint).
                var sum = 0f
                var inside = 0
                var strong = 0
                for (s in 0 until samples) {
                    val along = start + s * sampleStep
                    val pos = offset + (along - pivot) * slope
                    val x = if (horizontal) along.toInt() else pos.roundToInt()
                    val y = if (horizontal) pos.roundToInt() else along.toInt()
                    if (x in 1..<w - 1 && y in 1..<h - 1) {
                        val g = gradient[y * w + x]
                        sum += g
                        if (g >= EDGE) strong++
                        inside++
                    }
                }
                // Skip lines with half or more of their samples outside the image.
                if (inside <= samples / 2) continue

                // Averaged over in-image samples only.
                val score = sum / inside
                if (winner == null || score > winner.score) {
                    // Coverage is the fraction of in-image samples at or above EDGE.
                    winner = Candidate(Line(horizontal, offset, slope, pivot), score, strong / inside.toFloat())
                }
            }
            if (winner != null) {
                best.add(winner)
                topScore = max(topScore, winner.score)
            }
            offset += 1f
        }

        // A gradient which has nowhere near an edge size in it is not a rim.
        if (topScore < 60f || best.isEmpty()){
            return null
        }

        // Support: at least 35% of the strongest score, with 80% of the samples on strong edges.
        val hasSupport: (Candidate) -> Boolean = { it.score >= topScore * 0.35f && it.coverage >= 0.80f }
        // best runs in rising offset, so for top and left the outside comes first; for bottom and
        // right it is reversed.
        val walk = if (outward < 0) best else best.reversed()
        val first = walk.indexOfFirst(hasSupport).takeIf { it >= 0 } ?: return null  // no supported candidate

        // Climb from the first supported candidate to its local score peak.
        var index = first
        // Stops at the first candidate that does not strictly beat its neighbour.
        while (index + 1 < walk.size && walk[index + 1].score > walk[index].score) {
            index++
        }
        return walk[index].line
    }

    /** Where a horizontal and a vertical line cross, as [x, y]. */
    private fun intersect(a: Line, b: Line): FloatArray {
        // One horizontal, one vertical.
        val h = if (a.horizontal) a else b
        val v = if (a.horizontal) b else a

        // x = v.offset + v.slope*(y - v.pivot)
        // y = h.offset + h.slope*(x - h.pivot)
        val y = (h.offset + h.slope * (v.offset - v.slope * v.pivot - h.pivot)) /
            (1f - h.slope * v.slope)
        val x = v.offset + v.slope * (y - v.pivot)
        return floatArrayOf(x, y)
    }

    /**
     * Whether four corners describe something card-shaped: proportions close to
     * [ASPECT] and an area comparable to the [guide].
     */
    private fun isCardShaped(c: FloatArray, guide: RectF): Boolean {
        fun dist(a: Int, b: Int): Double {
            val dx = (c[a * 2] - c[b * 2]).toDouble()
            val dy = (c[a * 2 + 1] - c[b * 2 + 1]).toDouble()
            return sqrt(dx * dx + dy * dy)
        }

        // Opposite sides averaged.
        val width = (dist(0, 1) + dist(3, 2)) / 2.0
        val height = (dist(0, 3) + dist(1, 2)) / 2.0
        if (width <= 0 || height <= 0){
            return false
        }

        val ratio = width / height
        val area = width * height
        // Corners and guide are both in frame pixels.
        val frameArea = guide.width().toDouble() * guide.height()

        // Within 15% of [ASPECT], and between 45% and 160% of the guide's area.
        return ratio in ASPECT * 0.85..ASPECT * 1.15 &&
            area <= frameArea * 1.6 &&
            area >= frameArea * 0.45
    }

    /**
     * The quadrilateral [corners] pulled out to a straight-on rectangle of
     * [width] by [height] with a perspective transform.
     */
    fun flatten(frame: Bitmap, corners: FloatArray, width: Int, height: Int): Bitmap {
        val card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val matrix = Matrix()
        // Four point pairs give a full perspective map, in the same TL, TR, BR, BL order.
        matrix.setPolyToPoly(
            corners, 0,
            floatArrayOf(
                0f, 0f,
                width.toFloat(), 0f,
                width.toFloat(), height.toFloat(),
                0f, height.toFloat(),
            ),
            0,
            4,
        )
        Canvas(card).drawBitmap(frame, matrix, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        return card
    }

    /**
     * The card as raw pixels - width and height as little-endian 32-bit words,
     * then four bytes per pixel in R, G, B, A order.
     *
     * Written through a temporary sibling and renamed into place, so a reader
     * is not handed a half-written file.
     */
    @Throws(IOException::class)
    fun writeRaw(bitmap: Bitmap, file: File) {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)

        // An 8-byte header, so a 2x1 bitmap takes 16 bytes.
        val out = ByteArray(8 + w * h * 4)
        writeWord(out, 0, w)
        writeWord(out, 4, h)
        for (i in argb.indices) {
            val c = argb[i]
            // getPixels returns ARGB ints; toByte keeps only the low 8 bits, so no mask is needed.
            out[8 + i * 4] = (c shr 16).toByte()      // R
            out[8 + i * 4 + 1] = (c shr 8).toByte()   // G
            out[8 + i * 4 + 2] = c.toByte()           // B
            out[8 + i * 4 + 3] = (c ushr 24).toByte() // A
        }

        // The temporary sits in the same directory as the target.
        val temporary = File(file.path + ".part")
        FileOutputStream(temporary).use { it.write(out) }
        temporary.renameTo(file)
    }

    private fun writeWord(out: ByteArray, at: Int, value: Int) {
        // 360 is written as 68 01 00 00.
        out[at] = value.toByte()
        out[at + 1] = (value shr 8).toByte()
        out[at + 2] = (value shr 16).toByte()
        out[at + 3] = (value shr 24).toByte()
    }
}
