/*
 * Draws a bottom navigation bar with one equal-width slot for each AppTab entry. The caller owns
 * the selection: the bar only reports taps through onTabSelected and highlights whichever tab
 * arrives as selectedTab, so the highlight moves only when the caller recomposes with a new value.
 * The width measured by BoxWithConstraints chooses between a labelled layout and an icon-only
 * layout with larger icons.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A tap always calls onTabSelected with that tab, even when it is already the selected one.
 */
@Composable
fun ModernNavBar(
    selectedTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // The clip and the border use the same top-rounded shape, so the 1dp outline follows the
    // corners. navigationBarsPadding comes after background, so the surface colour reaches under
    // the system navigation bar while the tabs stay above it.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.40f),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
            )
            .navigationBarsPadding()
    ) {
        // Wide layouts show a text label under each icon
        val isWide = maxWidth >= 340.dp
        val horizontalPadding = if (isWide) 6.dp else 6.dp
        val verticalPadding = 8.dp

        // Every child takes weight(1f), so the weights fill the row and SpaceEvenly adds no gaps.
        // For example, four tabs in a 360dp bar get (360 - 12) / 4 = 87dp each.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Slots follow the enum's declaration order, so a new AppTab constant adds a slot
            // without changes here.
            AppTab.entries.forEach { tab ->
                val selected = tab == selectedTab
                val accent = MaterialTheme.colorScheme.primary
                val inactive = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)

                // Role.Tab together with the selected flag reports each slot to accessibility
                // services as a tab with its selection state. The clip comes before selectable so
                // the press ripple stays inside the 12dp rounded rectangle.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .selectable(
                            selected = selected,
                            onClick = { onTabSelected(tab) },
                            role = Role.Tab
                        )
                        .padding(vertical = if (isWide) 6.dp else 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Compact slots have no label, so they use a 34dp container with a 21dp icon
                    // instead of 30dp with 19dp.
                    val iconContainerSize = if (isWide) 30.dp else 34.dp
                    val iconSize = if (isWide) 19.dp else 21.dp
                    val iconBackground = if (selected) accent.copy(alpha = 0.15f) else Color.Transparent

                    Box(
                        modifier = Modifier
                            .size(iconContainerSize)
                            .clip(CircleShape)
                            .background(iconBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        // When the label is shown, the icon's description is null so the title is
                        // not announced twice. In the compact layout, the icon carries the title
                        // instead.
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = if (isWide) null else stringResource(tab.titleRes),
                            modifier = Modifier.size(iconSize),
                            tint = if (selected) accent else inactive
                        )
                    }

                    // Limiting the label to one ellipsized line stops a long translated title from
                    // making the bar taller.
                    if (isWide) {
                        Text(
                            text = stringResource(tab.titleRes),
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (selected) accent else inactive,
                                fontSize = 9.5.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                textAlign = TextAlign.Center
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
