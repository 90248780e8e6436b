/*
 * Draws the five-tab side rail without holding state: it highlights the index it is given and
 * reports taps by index, so the caller decides what each tab does. The order of the tabs list
 * defines the indices, so reordering it changes which action each tap triggers.
 */
package ro.s21.pos.ui.pos

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The POS side rail. Tab indices are the ones PosHomeLayout dispatches: 0 sale,
 * 1 online orders (badged with the count of new ones), 2 sales, 3 settings, 4 administration.
 */
@Composable
internal fun PosNavigationRail(
    selectedTab: Int,
    onlineOrdersCount: Int,
    onTabSelected: (Int) -> Unit,
) {
    // Icon–label pairs; the label also serves as the icon's content description.
    val tabs = listOf(
        Icons.Default.PointOfSale to "Vânzare",
        Icons.Default.DeliveryDining to "Online",
        Icons.Default.BarChart to "Vânzări",
        Icons.Default.Tune to "Setări",
        Icons.Default.AdminPanelSettings to "Admin",
    )
    // Selected tabs show a navy icon on the cyan indicator; unselected ones show white icons with
    // pale grey-blue text.
    NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = posNavy) {
        tabs.forEachIndexed { index, (icon, label) ->
            NavigationRailItem(
                selected = selectedTab == index,
                onClick = { onTabSelected(index) },
                icon = {
                    // Only the online tab carries a badge, and only while new orders wait.
                    if (index == 1 && onlineOrdersCount > 0) {
                        // The badge prints the raw count with no cap, e.g. 12 shows "12".
                        BadgedBox(badge = { Badge(containerColor = posOrange) { Text(onlineOrdersCount.toString()) } }) {
                            Icon(icon, contentDescription = label)
                        }
                    } else {
                        Icon(icon, contentDescription = label)
                    }
                },
                label = { Text(label) },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = posNavy,
                    selectedTextColor = posCyan,
                    indicatorColor = posCyan,
                    unselectedIconColor = Color.White,
                    unselectedTextColor = Color(0xFF9CB1C5),
                ),
            )
        }
    }
}
