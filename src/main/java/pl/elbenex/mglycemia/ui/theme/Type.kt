/*
 * Text styles of the app: Material 3's default type scale.
 */
package pl.elbenex.mglycemia.ui.theme

import androidx.compose.material3.Typography

val AppTypography = Typography()
