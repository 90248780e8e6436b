/*
 * Runs each display role against the paired server data and checks what it shows and sends. It
 * covers the production kitchen screen with its new-order sound, status buttons and sync errors,
 * and the expeditor handing orders over. It also covers a refused status change, the customer
 * display's two columns with the ready sound, and signage. Status changes are made through
 * w.server and seen after the next refresh.
 */
package ro.s21.pos.ui.kds

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.PosWorld
import ro.s21.pos.host.SoundPoolStandIn
import ro.s21.pos.R

/** Kitchen displays, customer display and signage (issue 10), each role paired with the back office stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class, SoundPoolStandIn::class])
class KdsDisplaysTest {
    /**
     * SoundPoolStandIn.reset() runs inside the start block, before launch, so played counts only
     * this world's sounds; the 2 s wait lets the screen load.
     */
    private fun world(role: DeviceRole) = PosWorld.start { pair(role); SoundPoolStandIn.reset() }.launch(1280, 800).apply { wait(2.0) }
    private fun PosWorld.sees(vararg texts: String) = texts.forEach { assertTrue("$it in ${ui.texts()}", ui.hasText(it)) }
    /** Clicks the [index]th node showing [text] or described by it. */
    private fun PosWorld.press(text: String, index: Int = 0) { ui.nodes().filter { n -> text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() ||
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }[index].config[SemanticsActions.OnClick].action!!(); settle() }
    private fun PosWorld.order(id: Int) = server.orders.first { it["id"].asInt == id }
    private fun PosWorld.kdsStatus(id: Int, status: String) = server.setKdsStatus(id, status)

    @Test fun kitchenScreens() {
        world(DeviceRole.KDS_PRODUCTION).use { w ->
            w.sees("KDS Producție", "Bucătărie", "#93", "NOUĂ", "1× Burger Pui Crispy", "fără sos", "COMENZI NOI")
            // Adds order 904 as a deep copy of 903 with a new number and a creation time of now,
            // formatted yyyy-MM-dd HH:mm:ss.
            w.server.orders += w.order(903).deepCopy().apply { addProperty("id", 904); addProperty("order_number", "94")
                addProperty("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())) }
            // After a 5 s poll, both orders are active and the new-order sound has played exactly
            // once.
            w.wait(5.0); w.sees("#94", "2 comenzi active • actualizare automată")
            assertEquals(1, SoundPoolStandIn.played(R.raw.s21_new_order))
            w.press("Începe"); w.sees("ÎN PREPARARE")
            // Starting preparation writes preparing to order 903 on the server.
            assertEquals("preparing", w.order(903)["kds_status"].asString)
            w.press("Gata"); w.sees("GATA")
            // With the server unreachable, a manual refresh shows the sync error panel.
            w.server.unreachable = true; w.press("Refresh"); w.sees("KDS nu poate sincroniza")
            w.server.unreachable = false; w.tap("Mai încearcă"); w.sees("#93", "#94")
            // The sync error came within the new order's highlight; the same orders shown again don't chime.
            assertEquals(1, SoundPoolStandIn.played(R.raw.s21_new_order))
            w.press("Settings"); w.sees("Acces administrator")
        }
        // The expeditor sees 903 once the server sets it to ready; handing it over writes
        // completed and leaves the station empty.
        world(DeviceRole.KDS_EXPEDITOR).use { w ->
            w.kdsStatus(903, "ready"); w.wait(5.0)
            w.sees("Expediție", "GATA"); w.tap("Predată")
            assertEquals("completed", w.order(903)["kds_status"].asString)
            w.sees("Secția este liberă")
        }
    }

    @Test fun refusedStatusChange() = world(DeviceRole.KDS_PRODUCTION).use { w ->
        w.kdsStatus(903, "completed")
        w.press("Gata")
        w.sees("KDS nu poate sincroniza", "Statusul 'ready' nu poate fi aplicat comenzii 903", "Mai încearcă")
        // Retrying reloads from the server, and with 903 completed no order remains.
        w.tap("Mai încearcă"); w.sees("Secția este liberă")
    }

    @Test fun customerDisplay() = world(DeviceRole.CUSTOMER_DISPLAY).use { w ->
        w.sees("Comenzile tale", "ÎN PREPARARE", "93", "GATA DE RIDICARE", "0 comenzi")
        // Moving 903 to ready plays the ready sound once within 5 s.
        w.kdsStatus(903, "ready"); w.wait(5.0)
        assertEquals(1, SoundPoolStandIn.played(R.raw.s21_order_ready))
        // The texts from ÎN PREPARARE onward must show an empty preparing column, marked —, then a
        // ready column holding 93.
        assertEquals(listOf("ÎN PREPARARE", "0 comenzi", "—", "GATA DE RIDICARE", "1 comenzi", "93"), w.ui.texts().dropWhile { it != "ÎN PREPARARE" })
    }

    @Test fun signage() = world(DeviceRole.SIGNAGE).use { w ->
        w.sees("Signage Meniu Sală", "Bistro Demo • Bistro Demo Centru", "ACTIV", "Bistro Demo Centru", "ECRAN", "Meniu intrare")
        w.press("Sincronizare"); w.sees("S21 Ro All-In-One"); w.wait(2.0); w.sees("Signage Meniu Sală", "Meniu intrare")
        w.press("Ecran administrare"); w.sees("Acces administrator")
    }
}
