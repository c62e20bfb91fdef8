package autos.docar.talleres.core.security

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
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
