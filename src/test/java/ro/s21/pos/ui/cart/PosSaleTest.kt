/*
 * Exercises the POS sale flow on a paired 1280×800 device. It covers the product grid, search,
 * cart edits, external price, display settings, payment modes, order confirmation and
 * fiscalization with a printer error. It also covers admin unlock, the offline queue and restoring
 * an order after the app is closed. Helpers find Compose semantics nodes by text or content
 * description, call their click or set-text actions directly, then settle the world. confirmOrder
 * builds the common 42,00 lei cash order that several tests start from.
 */
package ro.s21.pos.ui.cart

import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsActions.SetText
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.local.PosUiSettings
import ro.s21.pos.data.local.PosInterfaceMode.COMPACT
import ro.s21.pos.data.local.PosProductSize.LARGE
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.PosWorld

/** POS sale (issue 6) on a landscape POS: home, cart, confirm, fiscalize, unlock, offline queue. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class])
class PosSaleTest {
    /**
     * Unlike the admin tests, the before block runs ahead of pairing, so server settings changed
     * there are in place when the device pairs.
     */
    private fun world(before: PosWorld.() -> Unit = {}) = PosWorld.start { before(); pair(DeviceRole.POS) }.open()
    /**
     * Waits up to 20 × 0.5 s for the "Încasează" button; the same helper reopens the app after
     * close().
     */
    private fun PosWorld.open() = apply { launch(1280, 800); repeat(20) { if (!ui.hasText("Încasează")) wait(0.5) } }
    /**
     * Clicks each text in turn and settles only once, at the end.
     */
    private fun PosWorld.taps(vararg texts: String) { texts.forEach { ui.clickText(it) }; settle() }
    private fun PosWorld.sees(vararg texts: String) = texts.forEach { assertTrue("$it in ${ui.texts()}", ui.hasText(it)) }
    /**
     * Matches only an exact text entry, not a substring.
     */
    private fun SemanticsNode.shows(t: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == t }
    /** The [index]th node (negative: from the end) showing [text] or described by it. */
    private fun PosWorld.node(text: String, index: Int = 0) = ui.nodes()
        .filter { it.shows(text) || text in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.let { it[(index + it.size) % it.size] }
    /**
     * Invokes the node's click action directly instead of a touch, then waits for Compose and for
     * the world to settle.
     */
    private fun PosWorld.press(text: String, index: Int = 0) { node(text, index).config[OnClick].action!!(); ui.waitForIdle(); settle() }
    /**
     * Picks the first editable node with exactly this label and throws if none exists.
     */
    private fun PosWorld.fill(label: String, value: String) { ui.nodes().first { SetText in it.config && it.shows(label) }.config[SetText].action!!(AnnotatedString(value)); ui.waitForIdle() }
    /**
     * Cart: Burger Clasic 32,50 + Cola 9,00 + GARANȚIE SGR 0,50 = 42,00 lei, paid and confirmed as
     * cash.
     */
    private fun PosWorld.confirmOrder() = taps("Burger Clasic", "Cola 0.5L", "Încasează", "Numerar", "Confirmă comanda")
    private val PosWorld.settings get() = LocalSettings(app)
    /**
     * Reads the named fields of the newest server order as strings; a missing field throws.
     */
    private fun PosWorld.order(vararg fields: String) = fields.map { server.orders.last()[it].asString }

    @Test fun home() = world().use { w ->
        w.taps("Cola 0.5L", "Golește"); w.sees("Niciun produs adăugat")
        w.taps("Pizza"); assertFalse(w.ui.hasText("Burger Clasic")); w.taps("Toate")
        w.fill("Caută produs", "bur"); w.press("Burger Pui Crispy")
        // Burger Pui Crispy 29,00 + Cola 9,00 + GARANȚIE SGR 0,50 = 38,50 lei.
        w.taps("Cola 0.5L"); w.sees("1 × 29,00 lei", "GARANȚIE SGR", "38,50 lei")
        // Decreasing the last line, the Cola, removes it together with its SGR line.
        w.press("Scade", -1); assertFalse(w.ui.hasText("GARANȚIE SGR"))
        // The last "Preț extern" and the last Burger Pui Crispy node are used to set a 31 lei unit
        // price with a channel name.
        w.press("Preț extern", -1); w.press("Burger Pui Crispy", -1); w.fill("Preț unitar", "31"); w.fill("Canal", "Glovo"); w.taps("Aplică")
        w.sees("1 × 31,00 lei", "Preț extern: Glovo")
        w.press("Preț extern", -1); w.taps("Restabilește", "Închide"); w.sees("1 × 29,00 lei")
        // Picks large product size and compact mode and flips the single toggle, which stores
        // PosUiSettings(LARGE, COMPACT, false).
        w.press("Setări", -1); w.taps("Mare", "Compact"); w.ui.nodes().first { SemanticsProperties.ToggleableState in it.config }.config[OnClick].action!!(); w.taps("Închide")
        assertEquals(PosUiSettings(LARGE, COMPACT, false), runBlocking { w.settings.posUiSettings.first() }); w.sees("Coș (1) · 29,00 lei")
        w.press("Orientare ecran"); w.taps("Landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, w.activity.requestedOrientation)
        // Clearing the log first proves that the sync tap itself fetched pos_config.php.
        w.server.requests.clear(); w.taps("Sincronizează"); w.sees("Sincronizare finalizată.")
        assertTrue(w.server.requests.contains("GET api/pos_config.php"))
    }

    @Test fun cart() = world().use { w ->
        w.taps("Burger Clasic", "Cola 0.5L", "Încasează")
        // The first Adaugă adds a second burger: 2 × 32,50 + 9,00 + 0,50 = 74,50 lei over 4
        // products; Scade brings it back to 3.
        w.press("Adaugă"); w.sees("Produse (4)", "74,50 lei"); w.press("Scade"); w.sees("Produse (3)")
        w.press("Notă și discount"); w.fill("Notă", "fără ceapă"); w.fill("Discount %", "10"); w.fill("Motiv discount (obligatoriu)", "Fidel"); w.taps("Salvează")
        // 10 % off the 32,50 burger line is 3,25, so 42,00 − 3,25 = 38,75 lei.
        w.sees("Notă: fără ceapă", "Discount -3,25 lei • Fidel", "38,75 lei")
        // With an amount but no reason, Aplică stays disabled.
        w.taps("Discount general"); w.fill("Discount fix (lei)", "3.75"); assertTrue(SemanticsProperties.Disabled in w.node("Aplică").config)
        // A fixed 3,75 lei off 38,75 gives 35,00 lei.
        w.fill("Motiv (obligatoriu)", "Promo"); w.taps("Aplică"); w.sees("Discount general • Promo", "35,00 lei")
        w.taps("Card"); w.sees("Confirmă plata"); w.taps("Renunță"); assertFalse(w.ui.hasText("Confirmă plata"))
        // Split payment: 20 cash + 10 card = 30, and 5,00 lei, the gap to 35,00, appears.
        w.taps("Mixt (numerar + card)"); w.fill("Numerar", "20"); w.fill("Card", "10"); w.sees("5,00 lei")
        w.taps("CONFIRMĂ COMANDA"); w.sees("Suma Numerar + Card trebuie să fie egală cu Totalul.")
        // A rejected split must not send any order to the server.
        assertTrue(w.server.orders.none { it.has("client_transaction_id") })
        // 20 + 15 = 35 matches the total, so the order is accepted and the fiscalize step appears.
        w.fill("Card", "15"); w.taps("CONFIRMĂ COMANDA"); w.sees("FISCALIZEAZĂ")
        assertEquals(listOf("SPLIT", "20.0", "15.0", "35.0", "Promo"), w.order("payment_type", "cash_amount", "card_amount", "total", "general_discount_reason"))
        assertEquals("fără ceapă", w.server.orders.last().getAsJsonArray("items")[0].asJsonObject["note"].asString)
    }

    @Test fun confirmOrder() = world().use { w ->
        w.confirmOrder(); assertEquals(listOf("94", "CASH", "42.0"), w.order("order_number", "payment_type", "total"))
        // Confirming prints exactly one non-fiscal ticket on w.sunmi.
        val ticket = w.sunmi.printed.single()
        assertTrue(ticket, listOf("COMANDA: 94", "1 x Burger Clasic", "1 x GARANTIE SGR", "TOTAL: 42.00 lei").all { it in ticket })
        // A confirmed order locks the cart, so pressing Adaugă leaves it at 3 products.
        w.sees("Comanda #94 este confirmată; coșul este blocat."); w.press("Adaugă"); w.sees("Produse (3)")
    }

    @Test fun fiscalizeAfterPrinterError() = world().use { w ->
        w.confirmOrder(); w.mirivo.errorCode = "-112001"; w.mirivo.errorOn = setOf(0x31)
        w.taps("FISCALIZEAZĂ"); w.sees("Comanda #94 este confirmată; coșul este blocat.")
        assertTrue(w.ui.texts().toString(), w.ui.texts().any { it.startsWith("Mirivo: ") }); assertEquals(listOf("ERROR"), w.order("fiscal_status"))
        // Clearing the error lets a second fiscalize attempt succeed on the same locked order.
        w.mirivo.errorCode = null; w.taps("FISCALIZEAZĂ"); w.sees("Comanda 94 a fost procesată", "Comanda a fost imprimată", "Bon fiscal emis cu succes")
        // The fiscal receipt is compared whole, including line order and the cash and total lines,
        // and only one receipt may exist.
        assertEquals("BON FISCAL 1\nBurger Clasic 1 x 32.50 TVA 1\nCola 0.5L 1 x 9.00 TVA 2\nGARAN?IE SGR 1 x 0.50 TVA 4\nNUMERAR 42.00\nTOTAL 42.00", w.mirivo.printed.single())
        assertEquals(listOf("SUCCESS", "1"), w.order("fiscal_status", "fiscal_receipt_number"))
        // The successful sale is kept locally under order number 94.
        assertEquals("94", runBlocking { w.settings.getLocalSales() }.single().orderNumber)
        w.taps("Înapoi acasă"); w.sees("Niciun produs adăugat")
    }

    @Test fun finishWithoutFiscalReceipt() = world { server.settings.addProperty("fiscal_enabled", false) }.use { w ->
        w.confirmOrder(); w.taps("FINALIZEAZĂ FĂRĂ BON FISCAL"); w.sees("Comanda 94 a fost procesată", "Fiscalizarea este dezactivată")
        // After 6 s the screen returns to an empty cart by itself, and the printer never received
        // 0x30.
        w.wait(6.0); w.sees("Niciun produs adăugat"); assertTrue(0x30 !in w.mirivo.commands)
    }

    @Test fun unlockWithAdminPin() = world().use { w ->
        w.confirmOrder()
        // The wrong PIN 1111 must keep the order locked; 2468 then unlocks it with a reason.
        for (pin in listOf("1111", "2468")) { w.taps("Deblochează (PIN admin)"); w.fill("PIN administrator", pin); w.fill("Motivul anulării", "Plecat"); w.taps("Deblochează")
            if (pin == "1111") w.sees("PIN administrator incorect.", "FISCALIZEAZĂ") }
        // Unlocking also clears the stored pending order.
        w.sees("Coșul este gol.", "CONFIRMĂ COMANDA"); assertEquals(null, runBlocking { w.settings.pendingOrderJson.first() })
    }

    @Test fun offlineOrderQueuedThenSentAtStartup() = world().use { w ->
        w.network(false); w.confirmOrder(); w.taps("FISCALIZEAZĂ", "Înapoi acasă"); w.sees("1"); assertEquals(1, w.mirivo.printed.size)
        val queued = runBlocking { w.settings.getOfflineOrders() }.single()
        // The queued entry has a negative local id, is ready to sync and carries the successful
        // fiscal result.
        assertTrue(queued.localOrderId < 0 && queued.readyToSync && queued.fiscalResult?.fiscal_status == "SUCCESS")
        // Reopening with the network back sends the queue at startup. The text "0" appears, the
        // server order carries the queued client_transaction_id, and the local queue empties.
        w.close(); w.network(true); w.open(); w.sees("0")
        assertEquals(listOf(queued.request.client_transaction_id, "SUCCESS"), w.order("client_transaction_id", "fiscal_status"))
        assertTrue(runBlocking { w.settings.getOfflineOrders() }.isEmpty())
    }

    @Test fun restoredOrderIsNotFiscalizedTwice() = world().use { w ->
        w.confirmOrder(); w.node("FISCALIZEAZĂ").config[OnClick].action!!() // the app is closed once the receipt is printed and reported
        // Polls in real time, up to 1000 × 10 ms = 10 s, until a pos_fiscal_result request reaches
        // the server.
        repeat(1000) { if (w.server.requests.none { "pos_fiscal_result" in it }) Thread.sleep(10) }
        // Clearing the ViewModelStore before close drops in-memory state, so the reopened app must
        // restore the order from storage.
        w.activity.viewModelStore.clear(); w.close(); w.open()
        w.taps("Încasează"); w.sees("Comandă restaurată"); w.taps("Am înțeles", "FISCALIZEAZĂ"); w.sees("Comanda 94 a fost procesată")
        // The second attempt prints nothing new and reports the duplicate to the server.
        assertEquals(1, w.mirivo.printed.size); assertEquals(listOf("Already printed; duplicate prevented"), w.order("fiscal_error_info"))
    }
}
