/*
 * Maps each device role to the look of its screen: a drawable, an accent and secondary color for
 * the gradient, a Romanian badge label and an icon. Most secondary colors are another role's
 * accent, so the gradients of related roles share a hue. The result is a RoleVisual, from which
 * accentSoft is derived lazily each time it is read. The when has no else branch, so it compiles
 * only while every DeviceRole is listed.
 */
package ro.s21.pos.ui.roles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.SoupKitchen
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Tv
import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.theme.S21Brand

/**
 * Atmosfera fiecărui ecran: ilustrație + gradient propriu fiecărei
 * roluri (casa=roșu, chioșc=portocaliu, bucătărie=fucsia, expediție=violet,
 * display=cyan, signage=albastru).
 */
fun DeviceRole.visual(): RoleVisual = when (this) {
    DeviceRole.POS -> RoleVisual(
        R.drawable.role_pos, S21Brand.Red, S21Brand.Orange, "VÂNZARE", Icons.Default.PointOfSale)
    DeviceRole.KIOSK -> RoleVisual(
        R.drawable.role_kiosk, S21Brand.Orange, S21Brand.Magenta, "SELF ORDER", Icons.Default.TouchApp)
    DeviceRole.KDS_PRODUCTION -> RoleVisual(
        R.drawable.role_kds_prod, S21Brand.Magenta, S21Brand.Red, "BUCĂTĂRIE", Icons.Default.SoupKitchen)
    DeviceRole.KDS_EXPEDITOR -> RoleVisual(
        R.drawable.role_kds_exp, S21Brand.Purple, S21Brand.Magenta, "EXPEDIȚIE", Icons.Default.DeliveryDining)
    DeviceRole.CUSTOMER_DISPLAY -> RoleVisual(
        R.drawable.role_display, S21Brand.Cyan, S21Brand.Blue, "CLIENȚI", Icons.Default.Tv)
    DeviceRole.SIGNAGE -> RoleVisual(
        R.drawable.role_signage, S21Brand.Blue, S21Brand.Cyan, "MENIU MEDIA", Icons.Default.Slideshow)
}
