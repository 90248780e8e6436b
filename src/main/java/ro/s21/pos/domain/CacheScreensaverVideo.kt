/*
 * Extension that hands an already normalized URL to the repository's screensaver video caching.
 */
package ro.s21.pos.domain

suspend fun KioskRepository.cacheScreensaverVideo(normalizedUrl: String) {
    cacheKioskScreensaverVideo(normalizedUrl)
}
