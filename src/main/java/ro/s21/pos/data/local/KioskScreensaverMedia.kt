/*
 * Keeps a remote and a local location for the kiosk screensaver video.
 */
package ro.s21.pos.data.local

data class KioskScreensaverMedia(
    val remoteUrl: String = "",
    val localPath: String = ""
) {
    /**
     * Either location alone is enough to count as custom, and a whitespace-only string counts as
     * absent.
     */
    val hasCustomVideo: Boolean
        get() = remoteUrl.isNotBlank() || localPath.isNotBlank()
}
