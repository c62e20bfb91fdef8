/*
 * Shows one dossier page as a bitmap that can be pinch-zoomed, panned, double-tapped and driven by
 * accessibility actions, with a percentage label and a reset button above it. All zoom state lives
 * in one DossierZoomState remembered per file and page. The gesture handlers, the button and the
 * custom actions change that state, and the image's graphicsLayer reads its scale and offset when
 * it draws. Once the scale passes a threshold, a sharper bitmap is rendered in the background and
 * replaces the preview. Semantics properties expose the scale, the offset and the width of the
 * bitmap on screen.
 */
package autos.docar.talleres.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.input.pointer.pointerInput
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * These keys are read from the semantics tree, next to the zoom_ test tag, to observe zoom state
 * without inspecting pixels.
 */
internal val DossierZoomScale = SemanticsPropertyKey<Float>("DossierZoomScale")
internal val DossierZoomOffset = SemanticsPropertyKey<Offset>("DossierZoomOffset")
/**
 * A width that differs from the preview's width shows that the detail bitmap is the one being
 * drawn.
 */
internal val DossierRasterWidth = SemanticsPropertyKey<Int>("DossierRasterWidth")

@Composable
internal fun ZoomableDossierPage(
    file: File,
    index: Int,
    preview: Bitmap,
    tagPrefix: String = "dossier",
    viewportAspectRatio: Float = preview.width.toFloat() / preview.height.toFloat(),
    renderDetail: suspend () -> Bitmap = {
        withContext(Dispatchers.IO) { renderDossierPage(file, index, 2400) }
    },
) {
    // Keyed on file and index, so moving to another page starts a fresh zoom state instead of
    // carrying over the old scale and offset.
    val zoom = remember(file, index) { DossierZoomState() }
    // A Boolean instead of the raw scale restarts the producer only when the threshold is crossed,
    // not on every frame of a pinch; scale 1.1 keeps the preview, while 1.2 asks for detail.
    val wantsHighResolution = zoom.scale > 1.15f
    // Once zoomed in, render a sharper copy of the page after a short debounce; on failure keep the preview.
    // key() gives each file and page its own produced state, so one page's bitmap never shows on another.
    val richDetail by key(file, index) { produceState<Bitmap?>(
        initialValue = null,
        key1 = file,
        key2 = index,
        key3 = wantsHighResolution,
    ) {
        // The produced state is not cleared when the zoom key changes, so a detail bitmap that has
        // already been rendered is kept after zooming back out and is not rendered again.
        if (!wantsHighResolution || value != null) return@produceState
        // If the user drops back below the threshold within 180 ms, key3 changes, this coroutine
        // is cancelled and no render starts.
        delay(180)
        value = try {
            renderDetail()
        } catch (cancellation: CancellationException) {
            // Cancellation, from a page change or zooming back out, must propagate rather than be
            // stored as a null result.
            throw cancellation
        } catch (_: Exception) {
            // Any other failure leaves value null, so the preview stays, and the next crossing of
            // the threshold tries the render again.
            null
        }
    } }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Truncates rather than rounds, so a scale of 1.237 shows "123 %".
        Text(
            text = "${(zoom.scale * 100f).toInt()} %",
            style = MaterialTheme.typography.labelSmall,
        )
        TextButton(
            onClick = zoom::reset,
            modifier = Modifier.testTag("reset_${tagPrefix}_page_$index"),
            enabled = zoom.scale > 1f,
        ) { Text("Vista completa") }
    }
    // clipToBounds keeps the scaled image inside this box, and onSizeChanged passes the viewport
    // size to the zoom state, where the accessibility pivots read it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(viewportAspectRatio)
            .clipToBounds()
            .onSizeChanged(zoom::resize)
            .testTag("zoom_${tagPrefix}_page_$index")
            .semantics {
                set(DossierZoomScale, zoom.scale)
                set(DossierZoomOffset, zoom.offset)
                set(DossierRasterWidth, (richDetail ?: preview).width)
                stateDescription = "Zoom ${(zoom.scale * 100f).toInt()} %"
                customActions = listOf(
                    CustomAccessibilityAction("Ampliar") {
                        // Zooms by 1.5 about the centre of the viewport; returning true reports
                        // the action as handled.
                        val pivot = Offset(zoom.size.width / 2f, zoom.size.height / 2f)
                        zoom.transform(1.5f, Offset.Zero, pivot)
                        true
                    },
                    CustomAccessibilityAction("Reducir") {
                        val pivot = Offset(zoom.size.width / 2f, zoom.size.height / 2f)
                        // Dividing by the same 1.5 lets one "Reducir" undo one "Ampliar" about the
                        // same pivot.
                        zoom.transform(1f / 1.5f, Offset.Zero, pivot)
                        true
                    },
                    CustomAccessibilityAction("Restablecer zoom") {
                        zoom.reset()
                        true
                    },
                )
            }
            .pointerInput(zoom) {
                // Double taps get their own pointerInput so tap detection runs alongside the
                // transform loop below.
                detectTapGestures(onDoubleTap = zoom::doubleTap)
            }
            .pointerInput(zoom) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even when the tap detector
                    // or another handler has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    var cumulativeZoom = 1f
                    var cumulativePan = Offset.Zero
                    var transformStarted = false
                    do {
                        val event = awaitPointerEvent()
                        // Stops tracking this gesture as soon as another handler has consumed any
                        // change.
                        if (event.changes.any { it.isConsumed }) break

                        val eventZoom = event.calculateZoom()
                        val eventPan = event.calculatePan()
                        val multiTouch = event.changes.count { it.pressed } > 1
                        cumulativeZoom *= eventZoom
                        cumulativePan += eventPan
                        if (!transformStarted) {
                            // Converts the zoom into pixels so it can be compared with touchSlop,
                            // e.g. a cumulative zoom of 1.1 over a centroid size of 100 px gives
                            // 10 px.
                            val zoomEffect =
                                abs(1f - cumulativeZoom) * event.calculateCentroidSize(useCurrent = false)
                            transformStarted = zoomEffect > viewConfiguration.touchSlop ||
                                cumulativePan.getDistance() > viewConfiguration.touchSlop
                        }
                        // Single-finger drags at 1x are left unconsumed for the surrounding scroll container.
                        if (transformStarted && (multiTouch || zoom.scale > 1f)) {
                            // Kept to detect whether a one-finger pan actually moved the content;
                            // if the offset is unchanged, the events stay unconsumed for the
                            // parent.
                            val panBeforeApply = zoom.offset
                            zoom.transform(
                                zoom = eventZoom,
                                pan = eventPan,
                                focus = event.calculateCentroid(useCurrent = false),
                            )
                            if (multiTouch || panBeforeApply != zoom.offset) {
                                event.changes.forEach { pointer ->
                                    if (pointer.positionChanged()) pointer.consume()
                                }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
    ) {
        // The detail bitmap and the preview both fill the box, so swapping one for the other does
        // not shift the zoom mapping.
        Image(
            bitmap = (richDetail ?: preview).asImageBitmap(),
            contentDescription = "Página ${index + 1}",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // With the origin at top-left, a content point (x, y) is drawn at (scale·x +
                    // offset.x, scale·y + offset.y); for scale 2 and offset (-100, -50), the point
                    // (60, 40) lands at (20, 30).
                    transformOrigin = TransformOrigin(0f, 0f)
                    scaleX = zoom.scale
                    scaleY = zoom.scale
                    translationX = zoom.offset.x
                    translationY = zoom.offset.y
                },
        )
    }
}
