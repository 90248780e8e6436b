/*
 * Walks the admin area of a paired POS at 1280×800. It covers the PIN keypad; the admin home
 * actions for the fiscal toggle, sync, pairing reset and role change; the fiscal printer
 * diagnostics and X, D and Z reports; the built-in printer test; and the log viewer. Each test
 * builds its world with world() and opens the admin screen through the PIN taps in admin(). It
 * then asserts on UI texts, LocalSettings flows and what w.server and the printer objects
 * recorded.
 */
package ro.s21.pos.ui.admin

import android.hardware.usb.UsbManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.host.MirivoPrinterStandIn
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.PosWorld
import ro.s21.pos.host.UsbPermissionDialogShadow
import ro.s21.pos.util.KioskLogger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class, UsbPermissionDialogShadow::class])
class AdminTest {
    /** A paired POS at tablet size (its rail has "Admin"). */
    private fun world(before: PosWorld.() -> Unit = {}) = PosWorld.start { pair(DeviceRole.POS); before() }.launch(1280, 800).apply { home() }
    /**
     * Polls for the rail's "Admin" entry for up to 40 × 0.5 s = 20 s of virtual time. If the entry
     * never appears, it returns quietly and leaves the later assertions to fail.
     */
    private fun PosWorld.home() = repeat(40) { if (!ui.hasText("Admin")) wait(0.5) }
    private fun PosWorld.tap(vararg texts: String) = texts.forEach { tap(it) }
    /**
     * 2468 is the PIN these tests use to open the admin area.
     */
    private fun PosWorld.admin() = tap("Admin", "2", "4", "6", "8")
    /**
     * Each failure message lists every text on screen, to show what was present instead.
     */
    private fun PosWorld.sees(vararg texts: String) = texts.forEach { assertTrue("$it in ${ui.texts()}", ui.hasText(it)) }

    @Test fun pinKeypad() = world().use { w ->
        w.tap("Admin", "1", "1", "1", "1")
        w.sees("Acces administrator", "PIN incorect. Încearcă din nou.")
        // Traced keypad input: 9, then C clears it, then 2 4 1, then ⌫ drops the 1 and 6 gives
        // 246. That is three digits, so no error yet; the final 8 makes 2468.
        w.tap("9", "C", "2", "4", "1", "⌫", "6")
        assertFalse(w.ui.hasText("PIN incorect. Încearcă din nou."))
        w.tap("8")
        w.sees("POS Admin")
        w.tap("Înapoi"); w.sees("Încasează")
        w.tap("Admin", "Înapoi"); w.sees("Încasează")
    }

    @Test fun adminHome() = world().use { w ->
        w.admin()
        w.sees("ACTIVĂ", "Conectat la portal.example • Agent 11", "POS: DEV-1 • Bistro Demo Centru")
        w.tap("Dezactivează"); w.sees("DEZACTIVATĂ")
        assertFalse(runBlocking { LocalSettings(w.app).fiscalEnabled.first() })
        // Clearing the request log makes the next assertion see only requests made by the sync
        // tap.
        w.server.requests.clear()
        w.tap("Sincronizare"); w.sees("Sincronizare finalizată")
        assertTrue(w.ui.texts().any { Regex("Ultimul sync: \\d{4}-.+").matches(it) })
        assertTrue(w.server.requests.toString(), w.server.requests.any { "pos_config.php" in it })
        // The reset issues a new pairing code: the newest key in w.server.pairings must be on
        // screen and the stored token must be null.
        w.tap("Resetare pairing"); w.wait(1.0)
        w.sees("COD DE ASOCIERE", w.server.pairings.keys.last())
        assertNull(runBlocking { LocalSettings(w.app).token.first() })
        // Approving that code lets the device pair again; home() waits for the rail before the
        // role change.
        w.server.approve(w.server.pairings.keys.last()); w.home()
        w.admin(); w.tap("Schimbă rolul"); w.wait(1.0)
        w.sees("Alege rolul dispozitivului")
        assertNull(runBlocking { LocalSettings(w.app).deviceRole.first() })
    }

    @Test fun mirivoDiagnostics() = world {
        // The USB permission is revoked before launch, yet the log must record it as granted at
        // startup.
        shadowOf(app.getSystemService(UsbManager::class.java)).revokePermission(MirivoPrinterStandIn.usbDevice(), app.packageName)
    }.use { w ->
        assertTrue(KioskLogger.lines.value.any { "Mirivo USB permission granted" in it })
        w.admin(); w.tap("Casă fiscală Mirivo")
        w.sees("SISTEM GATA DE VÂNZARE", "FP-950MX")
        w.tap("Conectează Mirivo"); w.sees("Casa fiscală este conectată")
        w.tap("Test STATUS"); w.sees("Conexiunea Mirivo V2 este funcțională")
        w.tap("Raport X"); w.sees("Raportul X a fost tipărit")
        w.tap("Raport D"); w.sees("Raportul D a fost tipărit")
        w.tap("Raport Z"); w.sees("Confirmare Z")
        w.tap("Da, închide"); w.sees("Raportul Z a fost tipărit")
        // The first 8 characters of each printout name the report, in the order the three reports
        // were requested.
        assertEquals(listOf("RAPORT X", "RAPORT D", "RAPORT Z"), w.mirivo.printed.map { it.substring(0, 8) })
    }

    @Test fun zReportCancelled() = world().use { w ->
        w.admin(); w.tap("Casă fiscală Mirivo", "Raport Z"); w.sees("Confirmare Z")
        // Cancelling the Z confirmation must close the dialog without printing anything.
        w.tap("Anulează")
        assertFalse(w.ui.hasText("Confirmare Z"))
        assertTrue(w.mirivo.printed.isEmpty())
    }

    @Test fun sunmiDiagnostics() = world().use { w ->
        w.admin(); w.tap("Diagnostice", "Imprimantă Integrată (Sunmi 80mm)")
        w.sees("Pregătit")
        w.tap("Printează test")
        // w.sunmi.printed holds the built-in printer's output; the failure message shows all of
        // it.
        assertTrue(w.sunmi.printed.toString(), w.sunmi.printed.any { "Sunmi InnerPrint OK" in it })
        w.tap("Înapoi", "Imprimantă Externă 57mm (Mirivo)"); w.sees("Diagnostic Mirivo")
    }

    @Test fun logs() = world().use { w ->
        w.admin(); w.tap("Jurnale")
        val lines = KioskLogger.lines.value
        // The title count and the newest log line must match KioskLogger at the moment the screen
        // opened.
        w.sees("Jurnale (${lines.size})", lines.last())
        w.tap("Înapoi"); w.sees("POS Admin")
    }
}
