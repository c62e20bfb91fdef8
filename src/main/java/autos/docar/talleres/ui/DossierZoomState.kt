/*
 * Holds the pinch-zoom scale and pan offset as Compose state. Scale stays within 1 to 4, and the
 * offset is clamped so the scaled content covers the viewport. Call resize first; while the size
 * is zero, the offset stays pinned at zero.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

@Stable
class DossierZoomState {
    private val scaleState = mutableFloatStateOf(1f)
    private val offsetState = mutableStateOf(Offset.Zero)

    val scale: Float get() = scaleState.floatValue
    val offset: Offset get() = offsetState.value
    var size: IntSize = IntSize.Zero
        private set

    fun resize(value: IntSize) {
        size = value
        setOffset(bounded(offset, scale))
    }

    fun reset() {
        setScale(1f)
        setOffset(Offset.Zero)
    }

    fun transform(zoom: Float, pan: Offset, focus: Offset) {
        if (!zoom.isFinite() || zoom <= 0f || !pan.x.isFinite() || !pan.y.isFinite() ||
            !focus.x.isFinite() || !focus.y.isFinite()
        ) {
            return
        }

        val nextScale = (scale * zoom).coerceIn(1f, 4f)
        // The focus point stays fixed. For example, scale 1→2, focus x 100, offset 0 gives
        // 100−100·2 = −100. This uses the old scale, so the offset is set before the scale.
        setOffset(bounded(focus - (focus - offset) * (nextScale / scale) + pan, nextScale))
        setScale(nextScale)
    }

    fun doubleTap(focus: Offset) {
        // The 1.01 threshold treats near-1 scales as unzoomed.
        if (scale > 1.01f) {
            reset()
        } else {
            transform(2f, Offset.Zero, focus)
        }
    }

    private fun bounded(value: Offset, zoom: Float): Offset {
        // At zoom 2 and width 300, x is clamped to −300..0.
        val x = value.x.coerceIn(size.width * (1f - zoom), 0f)
        val y = value.y.coerceIn(size.height * (1f - zoom), 0f)
        return Offset(x, y)
    }

    private fun setScale(value: Float) { scaleState.floatValue = value }
    private fun setOffset(value: Offset) { offsetState.value = value }
}
