package autos.docar.talleres.core.security

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.ByteArrayOutputStream
import kotlin.math.max

// How the encrypted stores read and shrink an image before they compress it.

internal fun decodeImage(context: Context, uri: Uri): Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    // Forces a software-backed bitmap instead of letting the decoder choose a hardware one;
    // the pre-P branch throws IllegalArgumentException when decoding returns null.
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, _, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
} else {
    context.contentResolver.openInputStream(uri).use { stream ->
        BitmapFactory.decodeStream(stream)
            ?: throw IllegalArgumentException("No fue posible leer la imagen seleccionada.")
    }
}

/**
 * Keeps aspect ratio: 4000x3000 with a cap of 1,600 gives ratio 0.4 and 1600x1200; each side
 * is floored at 1, so 5000x1 stays 1 pixel high.
 */
internal fun scale(bitmap: Bitmap, maxDimension: Int): Bitmap {
    val largestSide = max(bitmap.width, bitmap.height)
    if (largestSide <= maxDimension) return bitmap
    val ratio = maxDimension.toFloat() / largestSide.toFloat()
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * ratio).toInt().coerceAtLeast(1),
        (bitmap.height * ratio).toInt().coerceAtLeast(1),
        true,
    )
}

/**
 * Caps the longest side at 1,600 and re-encodes at quality 84, 76, 68, 60, 52 and finally 44
 * while output exceeds maxBytes, so there are at most six attempts.
 */
internal fun prepareImage(context: Context, uri: Uri, maxBytes: Int): ByteArray {
    val source = decodeImage(context, uri)
    val resized = scale(source, 1_600)
    // scale returns the same instance when no resize was needed, so only a distinct source is
    // recycled here.
    if (resized !== source) source.recycle()
    var quality = 84
    var output: ByteArray
    do {
        output = ByteArrayOutputStream().use { stream ->
            resized.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            stream.toByteArray()
        }
        quality -= 8
    } while (output.size > maxBytes && quality >= 44)
    resized.recycle()
    return output
}
