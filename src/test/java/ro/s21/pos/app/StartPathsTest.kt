/*
 * Drives the whole app through PosWorld: each test launches it, then checks visible text, server
 * requests and stored settings. Setup happens in the start block before launch, such as pairing,
 * saving a role or cutting the network, so the app picks its start path from that state.
 * LocalSettings is reopened on the same application to check what was persisted.
 */
package ro.s21.pos.app

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalCache
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.PosWorld
import ro.s21.pos.host.SoundPoolStandIn

/** The start: startup routing, role choice, pairing with the back office, change of terminal. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class, SoundPoolStandIn::class])
class StartPathsTest {
    /**
     * Polls up to 100 times, calling wait(0.1) between checks, and stops at the first match. It
     * returns false only if the text never appears within that window.
     */
    private fun PosWorld.seen(text: String) = (1..100).any { wait(0.1); ui.hasText(text) }
    private fun PosWorld.settings() = LocalSettings(app)
    private fun PosWorld.withRole(role: DeviceRole) = runBlocking { settings().saveDeviceRole(role) }
    /**
     * single() fails unless the server holds exactly one pairing code.
     */
    private fun PosWorld.code() = server.pairings.keys.single()

    /**
     * A paired POS must pass through the startup steps to the home screen and must have fetched
     * both the config and the online orders.
     */
    @Test fun pairedPosSyncsShowsStepsThenHome() = PosWorld.start { pair(DeviceRole.POS) }.use { w ->
        w.launch()
        assertTrue(w.seen("Verificare integritate aplicație..."))
        assertTrue(w.seen("Nova POS este pregătit."))
        assertTrue(w.seen("Sincronizează"))
        assertTrue(w.ui.hasText("Burger Clasic"))
        assertTrue(w.server.requests.containsAll(listOf("GET api/pos_config.php", "GET api/online_orders.php")))
    }

    /**
     * An emptied local catalogue with no network leaves nothing to show. Restoring the network and
     * tapping Retry must then load the products.
     */
    @Test fun offlineWithEmptyCatalogueShowsErrorAndRetry() = PosWorld.start {
        pair(DeviceRole.POS); LocalCache.updateProducts(emptyList(), app); network(false)
    }.use { w ->
        w.launch()
        assertTrue(w.seen("Nu există internet și catalogul local este gol. Conectează internetul pentru prima sincronizare."))
        w.network(true)
        w.tap("Retry")
        assertTrue(w.seen("Burger Clasic"))
    }

    /**
     * The chosen role is saved before pairing starts, and the pairing the server receives carries
     * the matching device type.
     */
    @Test fun roleChoiceSavesRoleThenPairs() = PosWorld.start().use { w ->
        w.launch()
        assertTrue(w.seen("Alege rolul dispozitivului"))
        w.tap("Kiosk Self Order")
        assertTrue(w.ui.hasText("Configurezi dispozitivul ca Kiosk Self Order?"))
        w.tap("Configurează")
        assertTrue(w.seen("Asociază Kiosk Self Order"))
        assertEquals(DeviceRole.KIOSK, runBlocking { w.settings().deviceRole.first() })
        assertEquals("kiosk", w.server.pairings.values.single()["device_type"].asString)
    }

    @Test fun approvedPairingStoresDeviceAndOpensHome() = PosWorld.start { withRole(DeviceRole.POS); SoundPoolStandIn.reset() }.use { w ->
        w.launch()
        assertTrue(w.seen("COD DE ASOCIERE"))
        val code = w.code()
        assertTrue(code.matches(Regex("\\d{6}")) && w.ui.hasText(code))
        w.server.approve(code)
        assertTrue(w.seen("Asociere reușită"))
        assertTrue(w.seen("Sincronizează"))
        // The success sound must play exactly once; the reset in setup keeps earlier plays out of
        // this count.
        assertEquals(1, SoundPoolStandIn.played(R.raw.s21_pairing_success))
        val info = runBlocking { w.settings().pairingInfo.first() }
        assertEquals(listOf(w.server.pairings[code]!!["device_token"].asString, 7, 3, "Bistro Demo", "Bistro Demo Centru"),
            listOf(info.token, info.restaurantId, info.locationId, info.restaurantName, info.locationName))
        assertEquals("2468", runBlocking { w.settings().adminPin.first() })
        assertEquals(11L, runBlocking { w.settings().amefAgent.first() }.agentId)
    }

    @Test fun expiredCodeShowsItsMessage() = PosWorld.start { withRole(DeviceRole.POS) }.use { w ->
        w.launch()
        assertTrue(w.seen("COD DE ASOCIERE"))
        w.server.setPairing(w.code(), "expired")
        assertTrue(w.seen("Codul a expirat. Generează un cod nou."))
        assertTrue(w.ui.hasText("Reîncearcă"))
    }

    /**
     * Starting from a saved KIOSK role, changing terminal must clear the role so that deviceRole
     * reads null.
     */
    @Test fun changeTerminalClearsRoleAndReturnsToSelector() = PosWorld.start { withRole(DeviceRole.KIOSK) }.use { w ->
        w.launch()
        assertTrue(w.seen("Schimbă terminal"))
        w.tap("Schimbă terminal")
        assertTrue(w.seen("Alege rolul dispozitivului"))
        assertNull(runBlocking { w.settings().deviceRole.first() })
    }
}
