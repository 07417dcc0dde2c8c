// Stand-in for ML Kit's InputImage (served, but ML Kit runs only on a device): the members that
// CardScanEngine calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** The image turned upright by [rotationDegrees]. */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            InputImage(if (rotationDegrees == 0) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true))
    }
}
