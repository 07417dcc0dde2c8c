// Stand-in for ML Kit's text recognition (served, but it runs only on a device): the members that
// CardScanEngine calls, handing the recognition to Debian's Tesseract (tesseract-ocr).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/** Recognised text: blocks of lines, each with its box in image pixels and a confidence in 0..1. */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?, val confidence: Float)
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "TextRecognizer").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image.bitmap) }

    private fun recognize(bitmap: Bitmap): Text {
        val file = File.createTempFile("recognize", ".png")
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
            val process = ProcessBuilder("tesseract", file.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }.filter { it.size == 12 }
            if (process.waitFor() != 0) throw IOException("tesseract exited with " + process.exitValue())
            val blocks = linkedMapOf<String, MutableList<Text.Line>>()
            for (row in rows.filter { it[0] == "4" }) {
                val words = rows.filter { it[0] == "5" && it.subList(1, 5) == row.subList(1, 5) && it[11].isNotBlank() }
                if (words.isEmpty()) continue
                val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
                blocks.getOrPut(row[2]) { mutableListOf() } += Text.Line(
                    words.joinToString(" ") { it[11] },
                    Rect(left, top, left + width, top + height),
                    words.map { it[10].toFloat() }.average().toFloat() / 100f,
                )
            }
            return Text(blocks.values.map { Text.TextBlock(it) })
        } finally {
            file.delete()
        }
    }
}
