/*
 * Stand-in for ML Kit's on-device text recognition, whose models can't run on this machine's JVM:
 * a Robolectric shadow of TextRecognition (named in robolectric.properties) whose client hands each
 * image to Debian's tesseract-ocr (Spanish data) and answers ML Kit's Text, its blocks and lines
 * with their boxes, as tesseract found them. InputImage.fromBitmap is shadowed too, to leave out
 * the usage logging that needs ML Kit's runtime.
 */
package stubs.mlkit

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(TextRecognition::class)
class TextRecognitionStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractRecognizer()
    }
}

@Implements(InputImage::class)
class InputImageStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = ReflectionHelpers.callConstructor(
            InputImage::class.java,
            ClassParameter.from(Bitmap::class.java, bitmap),
            ClassParameter.from(Int::class.javaPrimitiveType, rotationDegrees),
        )
    }
}

class TesseractRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> =
        try {
            // The task is already complete when it is returned, and an InputImage not made from a
            // bitmap fails, whereas ML Kit runs recognition in the background and also accepts
            // media images and byte buffers.
            Tasks.forResult(recognize(requireNotNull(image.bitmapInternal) { "Only bitmaps are read here." }))
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    /** tesseract's TSV: a row a word, with its block, paragraph and line numbers and its box. */
    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr-", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "spa", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }
            check(process.waitFor() == 0) { "tesseract failed" }
            val words = rows.filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            val blocks = words.groupBy { it[2] }.values.map { blockWords ->
                val lines = blockWords.groupBy { Triple(it[2], it[3], it[4]) }.values.map { lineWords ->
                    val text = lineWords.joinToString(" ") { it[11] }
                    Text.Line(text, box(lineWords), emptyList<Any>(), "es", Matrix(), emptyList<Any>(), 0f, 1f)
                }
                Text.TextBlock(lines.joinToString("\n") { it.text }, box(blockWords), emptyList<Any>(), "es", Matrix(), lines)
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            png.delete()
        }
    }

    private fun box(words: List<List<String>>): Rect {
        val boxes = words.map { Rect(it[6].toInt(), it[7].toInt(), it[6].toInt() + it[8].toInt(), it[7].toInt() + it[9].toInt()) }
        return Rect(boxes.minOf { it.left }, boxes.minOf { it.top }, boxes.maxOf { it.right }, boxes.maxOf { it.bottom })
    }

    override fun close() = Unit

    override fun getDetectorType() = Detector.TYPE_TEXT_RECOGNITION

    override fun getOptionalFeatures(): Array<Feature> = emptyArray()

    /**
     * These overloads fail here, while ML Kit's recognizer accepts each of these inputs.
     */
    override fun process(image: MlImage): Task<Text> = unsupported()
    override fun process(bitmap: Bitmap, rotation: Int): Task<Text> = unsupported()
    override fun process(image: Image, rotation: Int): Task<Text> = unsupported()
    override fun process(image: Image, rotation: Int, matrix: Matrix): Task<Text> = unsupported()
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<Text> = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("The app reads InputImage.fromBitmap only.")
}
