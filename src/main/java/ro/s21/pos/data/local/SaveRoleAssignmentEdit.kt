/*
 * Writes the section and screen assignment into preferences in one edit, one key per field, and
 * removes each key whose value is unset.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveRoleAssignmentEdit(
    private val sectionId: Int,
    private val sectionName: String,
    private val screenId: Int,
    private val screenName: String,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // Ids of zero or below and blank names count as unset and remove their key, so the stored
        // keys never hold 0 or a blank name.
        if (sectionId > 0) prefs[LocalSettings.SECTION_ID] = sectionId else prefs.remove(LocalSettings.SECTION_ID)
        if (sectionName.isNotBlank()) prefs[LocalSettings.SECTION_NAME] = sectionName else prefs.remove(
            LocalSettings.SECTION_NAME
        )
        if (screenId > 0) prefs[LocalSettings.SCREEN_ID] = screenId else prefs.remove(LocalSettings.SCREEN_ID)
        if (screenName.isNotBlank()) prefs[LocalSettings.SCREEN_NAME] =
            screenName else prefs.remove(LocalSettings.SCREEN_NAME)
    }
}
