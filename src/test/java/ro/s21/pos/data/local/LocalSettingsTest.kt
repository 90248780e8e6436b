/*
 * Checks that LocalSettings data outlives the object on one Robolectric application. Pairing data
 * and role are read back through a fresh instance, and an offline order is queued once and later
 * marked ready.
 */
package ro.s21.pos.data.local

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ro.s21.pos.data.remote.OrderItemData
import ro.s21.pos.data.remote.OrderRequest

@RunWith(RobolectricTestRunner::class)
class LocalSettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun pairingDataAndRoleSurviveANewInstance() = runBlocking {
        LocalSettings(app).apply {
            saveDeviceRole(DeviceRole.KIOSK)
            savePairingData("tok-1", restaurantId = 7, locationId = 3, restaurantName = "Bistro", locationName = "Centru", deviceId = "d-9")
        }
        // Reading through a new instance shows the values are stored with the application, not
        // held in the first object.
        val reopened = LocalSettings(app)
        val info = reopened.pairingInfo.first()
        assertEquals(listOf("tok-1", 7, 3, "Bistro", "Centru", "d-9"),
            listOf(info.token, info.restaurantId, info.locationId, info.restaurantName, info.locationName, info.deviceId))
        assertEquals(DeviceRole.KIOSK, reopened.deviceRole.first())
        assertTrue(reopened.pairedStatus.first())
    }

    @Test fun offlineOrderIsQueuedThenMarkedReadyToSync() = runBlocking {
        val settings = LocalSettings(app)
        val request = OrderRequest("abc-123456", 7, 3, "d-9", "TAKEAWAY", "CASH",
            items = listOf(OrderItemData(5, "Pizza", 1, 20.0, 20.0, 21.0)), subtotal = 20.0, discount = 0.0, total = 20.0)
        // The queued order gets local id -1 and a number ending in the same 123456 as the
        // transaction id, and it starts out not ready to sync.
        val queued = settings.queueOfflineOrder(request)
        assertEquals(-1, queued.localOrderId)
        assertEquals("OFF-123456", queued.orderNumber)
        assertFalse(queued.readyToSync)
        // Queueing the same transaction again keeps the single record.
        assertEquals(queued, settings.queueOfflineOrder(request))

        // The order is looked up by its local id -1, and the stored request must still equal the
        // original.
        settings.markOfflineOrderReady(queued.localOrderId)
        val stored = settings.offlineOrders.first().single()
        assertTrue(stored.readyToSync)
        assertEquals(request, stored.request)
    }
}
