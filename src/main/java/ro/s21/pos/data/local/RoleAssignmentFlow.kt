/*
 * Builds a RoleAssignment from each preferences snapshot, combining the role parsed through
 * DeviceRole.fromStored with the section and screen fields stored beside it.
 */
package ro.s21.pos.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoleAssignmentFlow(private val source: Flow<Preferences>) : Flow<RoleAssignment> {
    override suspend fun collect(collector: FlowCollector<RoleAssignment>) {
        // Unset section and screen ids fall back to 0 and unset names to empty strings, so a
        // snapshot with no assignment still emits a value.
        source.collect { prefs ->
            collector.emit(RoleAssignment(
                role = DeviceRole.fromStored(prefs[LocalSettings.DEVICE_ROLE]),
                sectionId = prefs[LocalSettings.SECTION_ID] ?: 0,
                sectionName = prefs[LocalSettings.SECTION_NAME].orEmpty(),
                screenId = prefs[LocalSettings.SCREEN_ID] ?: 0,
                screenName = prefs[LocalSettings.SCREEN_NAME].orEmpty(),
            ))
        }
    }
}
