/*
 * Draws a section header that pairs a bold title with a colored card showing a formatted total,
 * plus a subtitle row that ends with caller-supplied action buttons. The header picks a layout
 * from the available width, the font scale and the size of the total, then passes the same values
 * to the private card. The card formats the total for the es-MX locale, animates changes to it,
 * and gives screen readers one combined description. Every size inside the card is multiplied by
 * one shared scale constant, so the card shrinks evenly.
 */
package autos.docar.talleres.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

/**
 * A null total means the count is not known yet; the card then shows a dash and announces that it
 * is being fetched, unless stale is set.
 */
@Composable
fun ServiceCountHeader(
    title: String,
    subtitle: String,
    total: Int?,
    countLabel: String,
    countDescription: String,
    color: Color,
    tag: String,
    stale: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Stack the total below the title on narrow screens, large font scales or big totals.
            val stackCount = maxWidth < 300.dp || LocalDensity.current.fontScale > 1.3f ||
                (total ?: 0) >= 1_000
            // A null total counts as 0 here, so 999 stays beside the title when the width is at
            // least 300dp and the font scale is at most 1.3, while 1000 always stacks.
            if (stackCount) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    // In the stacked layout the card sits at the end edge and takes the scale
                    // fraction of the full width, which is 65 percent.
                    ServiceTotalCard(
                        total = total,
                        label = countLabel,
                        description = countDescription,
                        color = color,
                        tag = tag,
                        stale = stale,
                        modifier = Modifier.align(Alignment.End).fillMaxWidth(TotalCardScale)
                    )
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    // Beside the title, the card is limited to between 59.8dp and 93.6dp wide
                    // (92dp and 144dp times 0.65), and the weighted title takes whatever width is
                    // left.
                    ServiceTotalCard(
                        total = total,
                        label = countLabel,
                        description = countDescription,
                        color = color,
                        tag = tag,
                        stale = stale,
                        modifier = Modifier.widthIn(
                            min = 92.dp * TotalCardScale,
                            max = 144.dp * TotalCardScale
                        )
                    )
                }
            }
        }
        // The subtitle's weight pushes the actions to the end edge, and with no actions the
        // subtitle fills the whole row.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                subtitle,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                actions()
            }
        }
    }
}

@Composable
private fun ServiceTotalCard(
    total: Int?,
    label: String,
    description: String,
    color: Color,
    tag: String,
    stale: Boolean,
    modifier: Modifier
) {
    // This creates a new formatter on every recomposition; it adds the locale's grouping
    // separators and drops any fraction.
    val formatter = NumberFormat.getIntegerInstance(Locale.forLanguageTag("es-MX"))
    Card(
        modifier = modifier
            .testTag(tag)
            .clearAndSetSemantics {
                // The description replaces the semantics of the card's children, so a screen
                // reader hears the formatted total together with its description instead of the
                // separate number, label and stale notice.
                contentDescription = if (total == null) {
                    "Total de $description no disponible"
                } else {
                    "${formatter.format(total)} $description en total"
                }
                // The stale flag is checked first, so a stale card with a null total is still
                // announced as pending an update, not as loading.
                stateDescription = when {
                    stale -> "Pendiente de actualizar"
                    total == null -> "Consultando"
                    else -> "Total independiente de los filtros"
                }
                // A polite live region asks accessibility services to announce changes without
                // cutting off current speech.
                liveRegion = LiveRegionMode.Polite
            },
        shape = RoundedCornerShape(20.dp * TotalCardScale),
        colors = CardDefaults.cardColors(containerColor = color, contentColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp * TotalCardScale)
    ) {
        Column(
            Modifier
                .padding(
                    horizontal = 16.dp * TotalCardScale,
                    vertical = 12.dp * TotalCardScale
                )
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // On each change of total, the new value slides up from a third of its height below
            // while the old one slides up a third and fades out, both over 250ms; a change to or
            // from null animates the same way.
            AnimatedContent(
                targetState = total,
                transitionSpec = {
                    (slideInVertically(animationSpec = tween(250)) { it / 3 } + fadeIn(tween(250)))
                        .togetherWith(
                            slideOutVertically(animationSpec = tween(250)) { -it / 3 } + fadeOut(tween(250))
                        )
                },
                label = "section-total"
            ) { value ->
                BasicText(
                    text = value?.let { formatter.format(it) } ?: "—",
                    modifier = Modifier.fillMaxWidth(),
                    style = totalCardStyle(MaterialTheme.typography.headlineLarge).copy(
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        fontFeatureSettings = "tnum",
                        textAlign = TextAlign.Center
                    ),
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 16.sp * TotalCardScale,
                        maxFontSize = 38.sp * TotalCardScale,
                        stepSize = 1.sp * TotalCardScale
                    )
                )
            }
            Text(
                label,
                style = totalCardStyle(MaterialTheme.typography.labelMedium),
                fontWeight = FontWeight.SemiBold
            )
            // This visible notice duplicates what the state description already tells screen
            // readers.
            if (stale) {
                Text("Por actualizar", style = totalCardStyle(MaterialTheme.typography.labelSmall))
            }
        }
    }
}

/**
 * This factor scales the card's padding, corner radius, elevation, width limits and text sizes
 * together, so changing it resizes the whole card evenly.
 */
private const val TotalCardScale = 0.65f

/**
 * Scaling the line height and letter spacing along with the font size keeps the text's
 * proportions; for example, a 16sp style becomes 10.4sp.
 */
private fun totalCardStyle(style: TextStyle): TextStyle = style.copy(
    fontSize = style.fontSize * TotalCardScale,
    lineHeight = style.lineHeight * TotalCardScale,
    letterSpacing = style.letterSpacing * TotalCardScale
)
