/*
 * Draws a full-width outlined home-screen button whose colors all come from one accent: a tinted
 * icon tile, a label that fills the spare width, an optional count badge and a trailing icon. The
 * nullable count and expanded parameters switch parts on and off, and expanded also drives an
 * accessibility state description. Test tags let UI tests find the button and its badge.
 */
package autos.docar.talleres.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null count hides the badge. A null expanded marks a plain navigating button; true or false
 * marks one that opens or closes a list.
 */
@Composable
fun HomeActionButton(
    label: String,
    icon: ImageVector,
    accent: Color,
    tag: String,
    count: Int? = null,
    expanded: Boolean? = null,
    onClick: () -> Unit
) {
    // Only expandable buttons announce whether their list is shown
    val stateDescription: SemanticsPropertyReceiver.() -> Unit = remember(expanded) {
        {
            // The lambda is remembered per expanded value, so the semantics block changes only
            // when that state changes. When expanded is null, no state description is set at all.
            if (expanded != null) {
                this.stateDescription = if (expanded) "Lista visible" else "Lista oculta"
            }
        }
    }

    // heightIn sets only a 72dp minimum, so the button can grow when the label wraps. The border
    // uses the accent at 0.30 alpha and the tiles at 0.10, so a single color drives the whole
    // scheme.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .testTag(tag)
            .semantics(properties = stateDescription),
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = accent
        ),
        border = BorderStroke(
            width = 1.dp,
            color = accent.copy(alpha = 0.30f)
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp)
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = accent.copy(alpha = 0.10f)
        ) {
            // contentDescription is null, so screen readers rely on the label text to name the
            // action.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .padding(8.dp)
                    .size(22.dp),
                tint = accent
            )
        }

        Spacer(Modifier.width(10.dp))

        // weight(1f) gives the label all width left after the tile, badge and trailing icon, which
        // pushes those parts to the ends of the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )

        // Only null hides the badge, so a count of 0 still shows "0". With tag "home", the badge
        // text gets the test tag "home-count".
        if (count != null) {
            Spacer(Modifier.width(6.dp))
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = accent.copy(alpha = 0.10f)
            ) {
                // The 26dp minimum width stops one-digit counts from rendering narrower than the
                // surrounding padding suggests.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 26.dp)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = count.toString(),
                        color = accent,
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp,
                        modifier = Modifier.testTag("$tag-count")
                    )
                }
            }
        }

        // This spacer is always added, so the trailing icon keeps its gap whether or not the badge
        // is shown.
        Spacer(Modifier.width(6.dp))

        // The when covers every Boolean? value without an else. The ArrowForward icon is
        // auto-mirrored, so it flips in right-to-left layouts.
        val trailingIcon = when (expanded) {
            true -> Icons.Default.ExpandLess
            false -> Icons.Default.ExpandMore
            null -> Icons.AutoMirrored.Filled.ArrowForward
        }
        Icon(
            imageVector = trailingIcon,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
