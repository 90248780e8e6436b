package ro.s21.pos.ui.roles

import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.theme.S21Brand

/**
 * Atmosfera fiecărui ecran: ilustrație + gradient propriu fiecărei
 * roluri (casa=roșu, chioșc=portocaliu, bucătărie=fucsia, expediție=violet,
 * display=cyan, signage=albastru).
 */
fun DeviceRole.visual(): RoleVisual = when (this) {
    // This when is exhaustive over DeviceRole, so a new role will not compile until it gets a
    // visual here. Secondary is always another role's accent, which keeps gradients inside the
    // brand palette.
    DeviceRole.POS -> RoleVisual(
        R.drawable.role_pos, S21Brand.red, S21Brand.orange, "VÂNZARE")
    DeviceRole.KIOSK -> RoleVisual(
        R.drawable.role_kiosk, S21Brand.orange, S21Brand.magenta, "SELF ORDER")
    DeviceRole.KDS_PRODUCTION -> RoleVisual(
        R.drawable.role_kds_prod, S21Brand.magenta, S21Brand.red, "BUCĂTĂRIE")
    DeviceRole.KDS_EXPEDITOR -> RoleVisual(
        R.drawable.role_kds_exp, S21Brand.purple, S21Brand.magenta, "EXPEDIȚIE")
    DeviceRole.CUSTOMER_DISPLAY -> RoleVisual(
        R.drawable.role_display, S21Brand.cyan, S21Brand.blue, "CLIENȚI")
    DeviceRole.SIGNAGE -> RoleVisual(
        R.drawable.role_signage, S21Brand.blue, S21Brand.cyan, "MENIU MEDIA")
}
