package lanmerix.feature

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import skip.ui.ComposeContext
import skip.ui.ContentComposer

// Camera preview with card detection and text recognition; the newest result
// is picked up as a JSON string through takeResult().
class CardScanEngine: ContentComposer {

    // @Volatile on each of these: they are written and read from the camera
    // analysis thread, the recognition results thread and the main thread.
    @Volatile
    var status: String = "starting"

    @Volatile
    var hasTorch = false

    @Volatile
    var frameCount = 0L

    @Volatile
    private var frameWidth = 0

    @Volatile
    private var frameHeight = 0

    @Volatile
    private var latest: String? = null

    @Volatile
    private var viewWidth = 0

    @Volatile
    private var viewHeight = 0

    @Volatile
    private var stopped = false

    private val busy = AtomicBoolean(false)

    @Volatile
    private var imageDirectory: File? = null

    // Set by the CameraX listener on the main executor, cleared on dispose.
    @Volatile
    private var camera: Camera? = null

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Recognition callbacks run here one at a time, so publish never overlaps itself.
     */
    private val results = Executors.newSingleThreadExecutor()

    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    @Composable
    override fun Compose(context: ComposeContext) {
        val androidContext = LocalContext.current
        imageDirectory = androidContext.cacheDir
        val owner = LocalLifecycleOwner.current

        // This is checked once per composition and set again when the dialog returns; the effect
        // below checks again before binding.
        var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(androidContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
        val permission = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { granted = it; status = if (it) "starting" else "denied" }
        )

        // When the permission dialog returns, `granted` changes and the camera
        // effect below re-runs; nothing to do here but keep this launched.
        LaunchedEffect(Unit) {
            if (!granted) {
                permission.launch(Manifest.permission.CAMERA)
            }
        }

        // FILL_CENTER crops the feed to fill the view; guideInImage maps the
        // finder back into the frame through the same scale and crop.
        val previewView = remember { PreviewView(androidContext).apply { this.scaleType = PreviewView.ScaleType.FILL_CENTER } }
        AndroidView(
            modifier = context.modifier.fillMaxSize().onSizeChanged { size ->
                viewWidth = size.width
                viewHeight = size.height
            },
            factory = { previewView }
        )

        // The effect re-runs whenever owner or granted changes, and onDispose runs first.
        DisposableEffect(owner, granted) {
            // This is reset so that a re-run resumes analysis after a dispose.
            stopped = false

            var provider: ProcessCameraProvider? = null
            val debug = debugImage(androidContext)
            if (debug != null) {
                // A debug test image stands in for the camera.
                status = "scanning"
                startImageLoop(debug)
            } else if (status != "denied" && ContextCompat.checkSelfPermission(androidContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                val future = ProcessCameraProvider.getInstance(androidContext)
                future.addListener(
                    {
                        try {
                            // The provider is kept so that onDispose can unbind it.
                            val bound = future.get().also { provider = it }

                            // Preview and analysis both prefer 16:9, so the
                            // frames share the preview's shape.
                            val preview = Preview.Builder().setResolutionSelector(ResolutionSelector.Builder().setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY).build()).build()
                            preview.setSurfaceProvider(previewView.surfaceProvider)

                            // Analysis asks for 1920×1080 and keeps only the
                            // latest frame.
                            val analysis = ImageAnalysis.Builder()
                                .setResolutionSelector(
                                    ResolutionSelector.Builder()
                                        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                                        .setResolutionStrategy(ResolutionStrategy(Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                                        .build()
                                )
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()
                            analysis.setAnalyzer(executor, { proxy -> analyze(proxy) })

                            // Unbinding first keeps a re-run from binding the use cases a second
                            // time.
                            bound.unbindAll()
                            val boundCamera = bound.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                            camera = boundCamera
                            hasTorch = boundCamera.cameraInfo?.hasFlashUnit() == true
                            status = "scanning"
                        } catch (error: Exception) {
                            Log.w(TAG, "camera start failed", error)
                            status = "failed: " + (error.localizedMessage ?: "The camera couldn't start.")
                        }
                    },
                    ContextCompat.getMainExecutor(androidContext)
                )
            }

            onDispose {
                // This makes analyze drop frames and ends the debug image loop.
                stopped = true
                // The torch is switched off while the camera is still bound.
                camera?.cameraControl?.enableTorch(false)
                provider?.unbindAll()
                camera = null
            }
        }
    }

    fun setTorch(on: Boolean) {
        camera?.cameraControl?.enableTorch(on)
    }

    fun stop() {
        // Analysis stops, but the camera stays bound until dispose.
        stopped = true
        setTorch(false)
    }

    // The screen reads the newest JSON line once; null means nothing new.
    @Synchronized
    fun takeResult(): String? {
        // Each result is handed out once.
        val result = latest
        latest = null
        return result
    }

    // Turns the frame upright and reads it; frames that arrive while one is
    // still being read are dropped.
    private fun analyze(proxy: ImageProxy) {
        // The compareAndSet lets only one frame be in flight; every dropped frame must still be
        // closed, or CameraX stops delivering new ones.
        if (stopped || !busy.compareAndSet(false, true)) {
            proxy.close()
            return
        }
        val frame: Bitmap
        try {
            frame = upright(proxy.toBitmap(), proxy.imageInfo.rotationDegrees)
        } catch (error: Exception) {
            Log.w(TAG, "frame conversion failed", error)
            // read() never runs on this path, so busy is released here; otherwise analysis would
            // stall for good.
            busy.set(false)
            return
        } finally {
            // The proxy is closed on both paths, once its pixels have been turned into a bitmap.
            proxy.close()
        }

        read(frame)
    }

    // Debug-only stand-in for the camera: feeds scanner-test.jpg through the
    // same detect→flatten→OCR path every 250 ms.
    private fun startImageLoop(file: File) {
        // If the file can't be decoded, no loop starts.
        val frame = BitmapFactory.decodeFile(file.path) ?: return
        executor.execute {
            while (!stopped) {
                if (busy.compareAndSet(false, true)) {
                    // read() recycles the bitmap it gets, so each pass hands over a copy and keeps
                    // the decoded original for the next pass.
                    read(frame.copy(Bitmap.Config.ARGB_8888, false))
                }
                Thread.sleep(250)
            }
        }
    }

    // Rotates upright and scales down to MAX_FRAME on the long side.
    private fun upright(raw: Bitmap, rotation: Int): Bitmap {
        val matrix = Matrix()
        if (rotation != 0) {
            matrix.postRotate(rotation.toFloat())
        }
        val longSide = maxOf(raw.width, raw.height)
        if (longSide > MAX_FRAME) {
            // For example, a 1920×1080 frame gives a scale of 1600/1920 ≈ 0.833, so it becomes
            // 1600×900.
            val scale = MAX_FRAME.toFloat() / longSide
            matrix.postScale(scale, scale)
        }
        // With no rotation and no scaling, the input bitmap is returned as is, not copied.
        if (matrix.isIdentity) {
            return raw
        }

        // createBitmap may hand back the same bitmap, so raw is recycled only when a new one was
        // made.
        return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
            .also { if (it != raw) raw.recycle() }
    }

    private fun read(frame: Bitmap) {
        // The on-screen finder box, in frame pixels.
        val guide = guideInImage(frame.width, frame.height)
        // When no card outline is found, the finder box itself is flattened.
        val detected = CardOutline.detect(frame, guide)
        // The fallback corners are x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        val quad = detected ?: floatArrayOf(
            guide.left, guide.top,
            guide.right, guide.top,
            guide.right, guide.bottom,
            guide.left, guide.bottom
        )
        val card = CardOutline.flatten(frame, quad, CARD_WIDTH, CARD_HEIGHT)
        // The frame isn't needed once it has been flattened.
        frame.recycle()

        // Rotation is 0 because the flattened card is already upright.
        recognizer.process(InputImage.fromBitmap(card, 0))
            .addOnSuccessListener(results) { recognized -> publish(recognized, card, detected, guide) }
            .addOnFailureListener { error -> Log.w(TAG, "text recognition failed", error) }
            .addOnCompleteListener(results) {
                // This runs after success or failure, so the card is always recycled and busy is
                // always released once recognition ends.
                card.recycle()
                busy.set(false)
            }
    }

    private fun publish(recognized: Text, card: Bitmap, quad: FloatArray?, finder: RectF) {
        // Line boxes are normalized to the flattened card.
        val lines = JSONArray()
        for (block in recognized.textBlocks) {
            for (line in block.lines) {
                // Lines without a bounding box can't be placed, so they are skipped.
                val box = line.boundingBox ?: continue
                val entry = JSONObject()
                entry.put("text", line.text)
                entry.put("x", box.left.toDouble() / card.width)
                entry.put("y", box.top.toDouble() / card.height)
                entry.put("w", box.width().toDouble() / card.width)
                entry.put("h", box.height().toDouble() / card.height)
                entry.put("c", line.confidence)
                lines.put(entry)
            }
        }

        val result = JSONObject().put("lines", lines)
        result.put("frameWidth", frameWidth).put("frameHeight", frameHeight)
        if (quad != null) {
            // Corners of the detected card, normalized to the frame.
            val corners = JSONArray()
            for (index in 0 until 4) {
                // frameWidth and frameHeight were set by guideInImage for this same frame; the
                // busy gate keeps the next frame from overwriting them first.
                corners.put(quad[index * 2].toDouble() / frameWidth)
                corners.put(quad[index * 2 + 1].toDouble() / frameHeight)
            }
            result.put("quad", corners)
        }

        // The card image is written only when a card was detected or enough
        // lines were read.
        if (quad != null || lines.length() >= CARD_MIN_LINES) {
            imageDirectory?.let { directory ->
                // Three rotating names, so a file named in a recent result
                // isn't overwritten right away.
                val file = File(directory, "scan-" + (frameCount % 3L) + ".rgba")
                val scaled = Bitmap.createScaledBitmap(card, IMAGE_WIDTH, IMAGE_HEIGHT, true)
                CardOutline.writeRaw(scaled, file)
                scaled.recycle()
                result.put("image", file.path)
            }
        }

        synchronized(this) { latest = result.toString() }
        // Incremented after the result is set, so the file named in this result matches this
        // count.
        frameCount++
    }

    // Maps the centered, card-shaped finder from view coordinates into frame
    // pixels through the preview's fill-center scale and crop.
    private fun guideInImage(imageWidth: Int, imageHeight: Int): RectF {
        frameWidth = imageWidth
        frameHeight = imageHeight
        // Before layout the view size is 0; falling back to the frame size gives a scale of 1 and
        // no offset.
        val viewW = if (viewWidth > 0) viewWidth.toDouble() else imageWidth.toDouble()
        val viewH = if (viewHeight > 0) viewHeight.toDouble() else imageHeight.toDouble()

        // The height is 60% of the view height, unless the width would then go past 75% of the
        // view width. For example, in a 1080×2340 view, 1404 is capped at 810/0.7159 ≈ 1131, which
        // gives a width of 810.
        val height = min(viewH * 0.6, viewW * 0.75 / CardOutline.ASPECT)
        val width = height * CardOutline.ASPECT
        val guideLeft = (viewW - width) / 2.0
        val guideTop = (viewH - height) / 2.0

        // FILL_CENTER scales until both sides cover the view, so the larger ratio wins. For
        // example, a 900×1600 frame in a 1080×2340 view gives max(1.2, 1.4625) = 1.4625, offsetX ≈
        // −118 and offsetY = 0.
        val scale = max(viewW / imageWidth, viewH / imageHeight)
        val offsetX = (viewW - imageWidth * scale) / 2.0
        val offsetY = (viewH - imageHeight * scale) / 2.0

        return RectF(
            ((guideLeft - offsetX) / scale).toFloat(),
            ((guideTop - offsetY) / scale).toFloat(),
            ((guideLeft + width - offsetX) / scale).toFloat(),
            ((guideTop + height - offsetY) / scale).toFloat()
        )
    }

    private fun debugImage(context: Context): File? {
        // The test image is used only in debug builds, and only when the file exists.
        val file = if (BuildConfig.DEBUG) File(context.filesDir, "scanner-test.jpg") else null
        return file?.takeIf { it.exists() }
    }

    companion object {
        private const val TAG = "CardScanEngine"
        private const val MAX_FRAME = 1600

        // Size of the flattened card.
        private const val CARD_WIDTH = 720
        private const val CARD_HEIGHT = 1006

        // Size of the published card image.
        private const val IMAGE_WIDTH = 488
        private const val IMAGE_HEIGHT = 680

        private const val CARD_MIN_LINES = 2
    }

}
