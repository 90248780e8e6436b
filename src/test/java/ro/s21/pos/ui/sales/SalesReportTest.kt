/*
 * Opens the sales report from the POS rail in a Robolectric POS world and checks what it shows.
 * With the server reachable, it checks the totals, paging, top products, sources and hours, and
 * the period switches. With the network off, or the server dropping connections, it checks that
 * the report is built from sales saved on the device.
 */
package ro.s21.pos.ui.sales

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSaleItem
import ro.s21.pos.data.local.LocalSaleRecord
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.PosWorld

/** Sales report (issue 9) from the POS rail: server report by period, pages, back; the report from the device's own sales. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class])
class SalesReportTest {
    /**
     * Waits half a second on each of 40 rounds in which the role screen's text is still shown,
     * then gives the rail two more seconds.
     */
    private fun PosWorld.open() = launch(1280, 800).apply { repeat(40) { if (ui.hasText("POS • Kiosk • KDS • Display • Signage")) wait(0.5) }; wait(2.0) }
    private fun PosWorld.sees(vararg texts: String) = texts.forEach { assertTrue("$it in ${ui.texts()}", ui.hasText(it)) }
    /**
     * Finds the first node whose content description contains the text and runs its click action
     * directly; with no match, first throws.
     */
    private fun PosWorld.press(description: String) { ui.nodes().first { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        .config[SemanticsActions.OnClick].action!!(); settle() }
    /**
     * Today moved by shift days; with monthStart, the first day of that month, as the "Luna"
     * period expects.
     */
    private fun day(shift: Int = 0, monthStart: Boolean = false) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, shift); if (monthStart) set(Calendar.DAY_OF_MONTH, 1) }
    private fun Calendar.text() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time)
    /**
     * Passes Calendar's zero-based month unchanged.
     */
    private fun pick(w: PosWorld, c: Calendar) = w.pickDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
    /**
     * Each sale has one "Burger Clasic" line priced at the whole total and is stamped with the
     * current time, so it falls in today's report.
     */
    private fun sale(id: Int, type: String, total: Double, cash: Double = 0.0, card: Double = 0.0) = LocalSaleRecord(id, "L$id", "T$id",
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(java.util.Date()), total, 0.0, 0.0, paymentType = type, cashAmount = cash, cardAmount = card,
        items = listOf(LocalSaleItem("Burger Clasic", 1, total)))

    @Test fun reportByPeriod() = PosWorld.start { pair(DeviceRole.POS) }.open().use { w ->
        val kiosk = w.server.orders.last()
        // 22 copies of the last order with ids 2000–2021 and numbers 200–221, which brings today's
        // count to the 24 asserted below, split over two pages.
        repeat(22) { i -> w.server.orders += kiosk.deepCopy().apply { addProperty("id", 2000 + i); addProperty("order_number", "${200 + i}") } }
        w.tap("Vânzări")
        w.sees("SERVER", "Interval: ${day().text()} — ${day().text()}", "1172,40 lei", "68,40 lei", "1104,00 lei", "Vânzări (24)", "24 vânzări • pagina 1/2", "#93")
        w.tap("Avansează"); w.sees("pagina 2/2", "#220"); w.tap("Înapoi"); w.sees("pagina 1/2")
        w.tap("Top produse"); w.sees("Pizza Margherita", "2 buc"); w.tap("Top produse")
        w.tap("Vânzări pe surse și pe ore"); w.sees("KIOSK: 1104,00 lei (23)", "POS: 68,40 lei (1)", "09:00", "12:00", "23 comenzi")
        w.tap("7 zile"); w.sees("Interval: ${day(-6).text()} — ${day().text()}", "1218,90 lei")
        w.tap("Luna"); w.sees("Interval: ${day(monthStart = true).text()} — ${day().text()}")
        // Picking the same day twice gives a one-day range.
        w.tap("Personalizat"); pick(w, day(-1)); pick(w, day(-1))
        w.sees("Interval: ${day(-1).text()} — ${day(-1).text()}", "46,50 lei", "#91")
        w.press("Înapoi"); w.sees("Încasează")
        // Only the initial load and the three period changes fetch the report; paging, top
        // products and the sources view reuse it.
        assertEquals(4, w.server.requests.count { it == "GET api/sales_report.php" })
    }

    @Test fun offlineReportFromDeviceSales() = PosWorld.start { pair(DeviceRole.POS) }.open().use { w ->
        w.network(false)
        // Rings up and fiscalizes a cash sale with the network off, then opens the report, which
        // falls back to that saved sale.
        listOf("Burger Clasic", "Cola 0.5L", "Încasează", "Numerar", "Confirmă comanda", "FISCALIZEAZĂ", "Înapoi acasă", "Vânzări").forEach(w::tap)
        w.sees("LOCAL_DEVICE", "Endpointul de raport nu este disponibil; sunt afișate vânzările salvate pe acest POS.", "POS OFFLINE", "42,00 lei", "Vânzări (1)")
    }

    @Test fun deviceReportTotals() = PosWorld.start { pair(DeviceRole.POS) }.open().use { w ->
        runBlocking { LocalSettings(w.app).run {
            recordLocalSale(sale(1, "CASH", 20.0, cash = 20.0)); recordLocalSale(sale(2, "CARD", 30.0, card = 30.0)); recordLocalSale(sale(3, "SPLIT", 50.0, 15.0, 35.0))
        } }
        w.server.unreachable = true
        w.tap("Vânzări")
        // Totals are 20+30+50 = 100. Cash is 20 plus the split's 15, giving 35. Card is 30 plus
        // 35, giving 65. The average check is 100/3, giving 33,33.
        w.sees("LOCAL_DEVICE", "100,00 lei", "35,00 lei", "65,00 lei", "33,33 lei", "Vânzări (3)")
        w.tap("Vânzări pe surse și pe ore"); w.sees("3 comenzi")
    }
}
