/*
 * Forwards each emitted device role, null included, to the activity's role-service setup.
 */
package ro.s21.pos

import kotlinx.coroutines.flow.FlowCollector
import ro.s21.pos.data.local.DeviceRole

private class RoleCollector(
    private val activity: MainActivity
) : FlowCollector<DeviceRole?> {
    override suspend fun emit(value: DeviceRole?) {
        activity.configureRoleServices(value)
    }
}
