/*
 * Tests the online orders screen on a paired POS: the list with polling, new-order sound and
 * manual refresh, and printing an order slip. It also covers the editor with payment, line edits
 * and validation, and fiscalizing from the editor. The matchers find Compose nodes by description,
 * by editable label or, for the add button, by having no text at all. press and fill call their
 * semantics actions directly. Results are checked on screen and in w.server, the printers and
 * LocalSettings.
 */
package ro.s21.pos.ui.online

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.SoundPoolStandIn
import ro.s21.pos.host.PosWorld

/** The device's audio: samples finish loading as on a device (Robolectric's pool never reports it); each pool is kept to ask what it played. */
/** Online orders on the POS role (issue 8): list and polling, Sunmi print, editor and save, fiscalization. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class, SoundPoolStandIn::class])
class OnlineOrdersTest {
    /**
     * Waits up to 20 × 0.5 s for the rail's Online entry before tapping it.
     */
    private fun online(): PosWorld = PosWorld.start { pair(DeviceRole.POS) }.launch(1280, 800).apply {
        repeat(20) { if (!ui.hasText("Online")) wait(0.5) }; tap("Online")
    }
    /**
     * index counts from the start without wrapping; too few matches throw.
     */
    private fun PosWorld.node(match: (SemanticsNode) -> Boolean, index: Int = 0) = ui.nodes().filter(match)[index]
    private fun described(d: String) = { n: SemanticsNode -> d in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    /**
     * Requires an editable node, so static texts with the same words are skipped.
     */
    private fun labelled(l: String) = { n: SemanticsNode -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == l } && SemanticsActions.SetText in n.config }
    private fun PosWorld.press(match: (SemanticsNode) -> Boolean, index: Int = 0) { node(match, index).config[SemanticsActions.OnClick].action!!.invoke(); settle() }
    /**
     * Waits at most 300 ms for Compose to go idle after setting the text.
     */
    private fun PosWorld.fill(label: String, value: String) { node(labelled(label)).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)); ui.waitForIdle(300) }
    /** The manual line's add button: the one clickable node with neither text nor description. */
    private val addButton = { n: SemanticsNode -> SemanticsActions.OnClick in n.config && SemanticsProperties.Text !in n.config && SemanticsProperties.ContentDescription !in n.config && SemanticsProperties.EditableText !in n.config }
    /**
     * Builds an online order with one line of 2 × 14,00 = 28,00 lei; n becomes its order number.
     */
    private fun order(n: String) = """{"source":"Wolt","order_number":"$n","client_name":"Dan Pop",
        "items":[{"product_id":302,"name":"Limonadă","quantity":2,"price":14.0,"vat_rate":21}]}"""

    @Test fun listPollsRefreshesAndRingsOnHome() = online().use { w ->
        assertTrue(listOf("Glovo", "  #GL-4821", "Ana Popescu", "2× Burger Clasic, 2× Cola 0.5L", "83,00 lei", "Comenzi azi: 2").all(w.ui::hasText))
        w.press(described("Înapoi"))
        // Resetting here keeps earlier sounds out of the count, so the check sees only the sound
        // raised by polling while on the home screen.
        SoundPoolStandIn.reset()
        // 15.5 s of virtual time is enough for a poll to pick up the added order.
        w.server.addOnlineOrder(order("W-1")); w.wait(15.5)
        assertTrue(SoundPoolStandIn.played(R.raw.s21_new_order) > 0)
        w.tap("Online")
        // The new order appears with its 28,00 lei total, and the count of orders to process is 3.
        assertTrue(listOf("Wolt", "  #W-1", "Dan Pop", "2× Limonadă", "28,00 lei", "3 de procesat").all(w.ui::hasText))
        w.server.addOnlineOrder(order("W-2")); w.wait(15.5)
        assertTrue(w.ui.hasText("  #W-2"))
        // W-3 is added without waiting, so only the manual refresh can show it; today's count
        // reaches 5.
        w.server.addOnlineOrder(order("W-3")); w.tap("Reîmprospătează")
        assertTrue(w.ui.hasText("  #W-3") && w.ui.hasText("Comenzi azi: 5"))
    }

    @Test fun printsOrderFromItsCard() = online().use { w ->
        w.press(described("Tipărește"))
        assertTrue(w.ui.hasText("Comanda a fost tipărită."))
        val slip = w.sunmi.printed.last()
        assertTrue(slip, "COMANDA: WEB-117" in slip && "1 x Pizza Margherita" in slip && "TOTAL: 38.00 lei" in slip)
    }

    @Test fun editorChangesAndSavesOrder() = online().use { w ->
        w.tap("  #GL-4821")
        w.tap("Numerar")
        // Deletes the second line, the Cola; the first Adaugă then raises the burgers from 2 to 3.
        w.press(described("Șterge"), 1)
        w.press(described("Adaugă"))
        w.fill("Produs", "Ambalaj"); w.fill("Preț", "2"); w.press(addButton)
        // 3 × 32,50 = 97,50, plus the 2 lei manual line, gives 99,50 lei.
        assertTrue(w.ui.hasText("Ambalaj") && w.ui.hasText("Total: 99,50 lei"))
        w.tap("SALVEAZĂ")
        assertTrue(w.ui.hasText("Comanda a fost salvată."))
        val saved = w.server.onlineOrders.first { it["id"].asInt == 501 }
        assertEquals("CASH", saved["payment_method"].asString)
        assertEquals(99.5, saved["total"].asDouble, 0.001)
        // The saved items are the edited burger line and the manual line, left at quantity 1.
        assertEquals(listOf("Burger Clasic" to 3, "Ambalaj" to 1), saved.getAsJsonArray("items").map { it.asJsonObject.let { i -> i["name"].asString to i["quantity"].asInt } })
    }

    @Test fun editorRefusesBadManualLine() = online().use { w ->
        w.tap("  #WEB-117")
        // A quantity of 0 is refused, so the line is not added and the total stays 38,00 lei.
        w.fill("Produs", "Ambalaj"); w.fill("Cant.", "0"); w.fill("Preț", "2"); w.press(addButton)
        assertTrue(w.ui.hasText("Verifică denumirea, cantitatea și prețul produsului."))
        assertTrue(!w.ui.hasText("Ambalaj") && w.ui.hasText("Total: 38,00 lei"))
    }

    @Test fun fiscalizesFromEditor() = online().use { w ->
        w.tap("  #WEB-117")
        w.tap("FISCALIZEAZĂ")
        assertTrue(w.ui.hasText("Comanda #WEB-117 a fost fiscalizată."))
        assertTrue(w.mirivo.printed.last().let { "BON FISCAL" in it && "Pizza Margherita" in it })
        val o = w.server.onlineOrders.first { it["id"].asInt == 502 }
        // Fiscalizing marks the order completed, paid and fiscally successful, after two update
        // requests.
        assertEquals(listOf("COMPLETED", "PAID", "SUCCESS"), listOf("status", "payment_status", "fiscal_status").map { o[it].asString })
        assertEquals(2, w.server.requests.count { it == "POST api/online_order_update.php" })
        // A local sale is also recorded: 38,00 lei, all in cash.
        val sale = runBlocking { LocalSettings(w.app).getLocalSales() }.single { it.orderNumber == "WEB-117" }
        assertEquals(Triple(38.0, 38.0, "CASH"), Triple(sale.total, sale.cashAmount, sale.paymentType))
    }
}
