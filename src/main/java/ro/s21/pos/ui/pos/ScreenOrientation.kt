package ro.s21.pos.ui.pos

/** The orientation values stored through KioskViewModel.setOrientation and applied by MainActivity. */
object ScreenOrientation {
    const val PORTRAIT = "PORTRAIT"
    const val LANDSCAPE = "LANDSCAPE"
    const val AUTO = "AUTO"
}
