// Stand-in for ML Kit's Latin text recognizer options (ML Kit runs only on a device).
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
