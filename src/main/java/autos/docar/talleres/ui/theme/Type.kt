/*
 * Material 3's default type scale, unchanged, used by DocarTheme.
 */
package autos.docar.talleres.ui.theme

import androidx.compose.material3.Typography

val DocarTypography = Typography()
