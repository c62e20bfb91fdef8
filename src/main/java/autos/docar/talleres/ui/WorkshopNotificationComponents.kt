/*
 * Compose pieces that show workshop notice counts and labels, and report a notice as viewed once
 * it has stayed on screen while the app is resumed. appIsResumed tracks the lifecycle state.
 * ViewedNoticeEffect combines that with a visibility flag and waits before calling back.
 * viewedMessageModifier works out that flag from layout bounds. A null count means the value is
 * not known yet.
 */
package autos.docar.talleres.ui

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import autos.docar.talleres.core.network.WorkshopNotice
import autos.docar.talleres.core.network.description
import autos.docar.talleres.core.network.noticeBadgeText
import kotlinx.coroutines.delay

@Composable
fun NoticeLabel(notice: WorkshopNotice) {
    Text(
        text = "● ${notice.description()}",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
fun NotificationSummary(
    total: Int?,
    unread: Int?,
    noun: String,
    stale: Boolean,
) {
    total?.let { Text("$it $noun", style = MaterialTheme.typography.titleSmall) }
    // Built every time but shown only when unread is non-null: 1 gives "1 novedad sin revisar", 3
    // gives "3 novedades sin revisar".
    val pendingText = "$unread ${if (unread == 1) "novedad" else "novedades"} sin revisar"
    Text(
        when {
            stale && unread != null -> "$pendingText · pendiente de actualizar"
            stale -> "Novedades no disponibles. Vuelve a actualizar cuando tengas conexión."
            unread == null -> "Consultando novedades…"
            unread == 0 -> "Sin novedades pendientes"
            else -> pendingText
        },
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun NotificationNavigationIcon(
    icon: ImageVector,
    label: String,
    count: Int?,
) {
    val badgeText = noticeBadgeText(count)
    // When there is no badge text, only the label is announced. Otherwise the raw count, not the
    // badge text, is read out.
    val accessibilityText = remember(label, count, badgeText) {
        if (badgeText == null) {
            label
        } else {
            "$label, $count ${if (count == 1) "novedad" else "novedades"} sin revisar"
        }
    }
    BadgedBox(
        badge = {
            if (badgeText != null) {
                Badge { Text(badgeText) }
            }
        },
        modifier = Modifier.semantics(mergeDescendants = true) {
            contentDescription = accessibilityText
        },
    ) {
        Icon(icon, contentDescription = null)
    }
}

@Composable
fun appIsResumed(): Boolean {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and seeded from its current state, so the first composition and any new
    // owner start with the right value.
    var resumed by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose or owner change stops it from writing into state that
        // is no longer used.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    return resumed
}

@Composable
fun ViewedNoticeEffect(
    notice: WorkshopNotice?,
    onViewed: (WorkshopNotice) -> Unit,
    visible: Boolean = true,
) {
    val appResumed = appIsResumed()
    // Holding the latest callback lets a new lambda be used without restarting the timer.
    val currentOnViewed by rememberUpdatedState(onViewed)
    // Any change of notice key, revision, visibility or resume state cancels the pending delay.
    // The notice must therefore stay visible and resumed for 650 ms in one stretch.
    LaunchedEffect(notice?.key, notice?.revision, visible, appResumed) {
        if (notice != null && visible && appResumed) {
            delay(650L)
            currentOnViewed(notice)
        }
    }
}

@Composable
fun viewedMessageModifier(
    notice: WorkshopNotice?,
    onViewed: (WorkshopNotice) -> Unit,
): Modifier {
    // Resets to false for each new key or revision, so a changed notice must be measured as
    // visible again.
    var visible by remember(notice?.key, notice?.revision) { mutableStateOf(false) }
    ViewedNoticeEffect(notice = notice, onViewed = onViewed, visible = visible)
    // A 200px-tall element needs at least 64px visible in the window. A 40px element needs all
    // 40px.
    return Modifier.onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        // Counts as seen once it has width on screen and at least its own height, capped at 64px, is shown.
        visible = coordinates.isAttached &&
            bounds.width > 0f &&
            bounds.height >= minOf(coordinates.size.height.toFloat(), 64f)
    }
}
