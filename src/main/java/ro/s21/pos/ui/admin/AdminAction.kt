/*
 * Bundles the title, subtitle, icon and click handler of one admin action.
 */
package ro.s21.pos.ui.admin

import androidx.compose.ui.graphics.vector.ImageVector

data class AdminAction(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
