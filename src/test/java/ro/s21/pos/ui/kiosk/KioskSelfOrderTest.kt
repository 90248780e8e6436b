/*
 * Checks the kiosk role's self-order flow. It covers the menu with its empty state and resync,
 * category filtering, and the product modal with quantity, recommendations and sound. It also
 * covers the cart, the kiosk order and its fiscalization, the hidden admin gesture and product
 * image loading. kiosk() resets sound counts, then pairs and launches the device and waits out the
 * startup screen. descs and tapIcon reach icon buttons through their content descriptions.
 */
package ro.s21.pos.ui.kiosk

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.s21.pos.R
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.SoundPoolStandIn
import ro.s21.pos.host.PosWorld
import ro.s21.pos.util.KioskLogger

/** Samples load at once, as on a device, so S21SoundManager's play() reaches the pool. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class, SoundPoolStandIn::class])
class KioskSelfOrderTest {
    /**
     * Holds the server's product list while a test empties it, so the list can be put back.
     */
    private lateinit var menu: JsonElement
    /**
     * The loop waits while the startup title is still shown, up to 40 × 0.5 s, then 2 s more for
     * the menu.
     */
    private fun kiosk(before: PosWorld.() -> Unit = {}) = run { SoundPoolStandIn.reset(); PosWorld.start { pair(DeviceRole.KIOSK); before() } }.also { it.launch(); repeat(40) { _ -> if (it.ui.hasText("POS • Kiosk • KDS • Display • Signage")) it.wait(0.5) }; it.wait(2.0) }
    private fun PosWorld.descs(d: String) = ui.nodes().filter { d in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    /**
     * Clicks only the first node with that description and throws if there is none.
     */
    private fun PosWorld.tapIcon(d: String) { descs(d).first().config[SemanticsActions.OnClick].action!!.invoke(); settle() }

    /**
     * The product list is swapped for an empty array before launch, so the kiosk opens on the
     * empty-menu message.
     */
    @Test fun homeFiltersByCategoryAndEmptyMenuSyncs() = kiosk { menu = server.data["products"]; server.data.add("products", JsonArray()) }.use { w ->
        assertTrue(w.ui.hasText("Meniul nu este disponibil"))
        w.server.data.add("products", menu)
        w.tap("Sincronizează din nou")
        // After the products are restored and resynced, all categories and 6 products are listed.
        assertTrue(w.ui.texts().containsAll(listOf("Toate", "Burgeri", "Pizza", "Băuturi", "Deserturi", "6 produse disponibile", "RECOMANDAT")))
        w.tap("Pizza")
        // Pizza holds a single product, Pizza Margherita at 38,00 lei.
        assertTrue(w.ui.texts().containsAll(listOf("1 produse disponibile", "Pizza Margherita", "38,00 lei")))
        assertFalse(w.ui.hasText("Burger Clasic"))
    }

    @Test fun productDetailsAddsQuantityRecommendationsAndSound() = kiosk().use { w ->
        val images = w.descs("Burger Clasic").size
        w.tap("Burger Clasic")
        assertTrue(w.ui.texts().containsAll(listOf("Vită, cheddar, salată, sos casei", "gluten", "muștar", "Cantitate", "S-ar putea să îți placă și", "Cola 0.5L", "Clătite cu ciocolată")))
        assertEquals(images + 1, w.descs("Burger Clasic").size) // the modal's image
        w.tapIcon("Adaugă") // the quantity stepper's plus
        // Quantity 2 × 32,50 = 65,00 lei.
        assertTrue(w.ui.hasText("65,00 lei"))
        w.tap("Clătite cu ciocolată")
        w.tap("ADAUGĂ ÎN COȘ")
        assertFalse(w.ui.hasText("Cantitate"))
        // The recommended item plus the two burgers gives 3 items and 83,50 lei, so the item adds
        // 18,50 lei.
        assertTrue(w.ui.texts().containsAll(listOf("3", "TOTAL COMANDĂ", "83,50 lei", "VEZI COȘUL")))
        assertTrue(SoundPoolStandIn.played(R.raw.s21_add_to_cart) > 0)
    }

    @Test fun cartConfirmsKioskOrderFiscalizesAndGoesHome() = kiosk().use { w ->
        w.tap("Pizza Margherita"); w.tap("ADAUGĂ ÎN COȘ"); w.tap("VEZI COȘUL")
        assertTrue(w.ui.hasText("Finalizare comandă"))
        // The kiosk cart shows neither the general discount nor the note-and-discount control.
        assertFalse(w.ui.hasText("Discount general"))
        assertTrue(w.descs("Notă și discount").isEmpty())
        w.tap("Numerar"); w.tap("Confirmă comanda")
        // The order is posted to kiosk_order.php with source KIOSK.
        assertEquals("KIOSK", w.server.orders.last()["source"].asString)
        assertTrue("POST api/kiosk_order.php" in w.server.requests)
        w.tap("FISCALIZEAZĂ")
        w.ui.waitUntil { w.ui.hasText("Plată reușită!") }
        assertTrue("POST api/kiosk_fiscal_result.php" in w.server.requests)
        assertEquals("SUCCESS", w.server.orders.last()["fiscal_status"].asString)
        // After 8 s the kiosk returns to the menu with the cart gone.
        w.wait(8.0)
        assertTrue(w.ui.hasText("Toate"))
        assertFalse(w.ui.hasText("VEZI COȘUL"))
    }

    @Test fun fiveLogoTapsOpenAdminPin() = kiosk().use { w ->
        repeat(4) { w.tapIcon("S21") }
        assertFalse(w.ui.hasText("Acces administrator"))
        w.tapIcon("S21")
        assertTrue(w.ui.hasText("Acces administrator"))
    }

    @Test fun productImagesLoadFromBackOfficeAndFailuresLog() = kiosk().use { w ->
        assertTrue("GET img/burger.png" in w.server.requests && "GET img/missing.png" in w.server.requests)
        assertTrue(w.descs("Burger Clasic").isNotEmpty())
        assertTrue(w.descs("Burger Pui Crispy").isEmpty())
        assertTrue(KioskLogger.lines.value.any { "Image load error for Burger Pui Crispy" in it && "missing.png" in it })
    }
}
