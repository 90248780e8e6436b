/*
 * Drives a paired device through virtual time with PosWorld and checks work that runs without user
 * input. It covers the AMEF agent cycle against the server's job, the idle standby and the kiosk
 * video screensaver, and the periodic fiscal check with its USB attach, permission and role-change
 * handling. Each test builds a world, launches the activity and moves the clock with wait. It then
 * reads the UI texts and the state recorded by w.server and w.mirivo.
 */
package ro.s21.pos.runtime

import android.content.Intent
import android.hardware.usb.UsbManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ro.s21.pos.amef.AmefAgentState
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.host.MirivoPrinterStandIn
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.PosWorld

/** Background work of MainActivity/MainScreen. PosRuntimeState is instrumented so that its System.currentTimeMillis is Robolectric's virtual clock. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class], instrumentedPackages = ["ro.s21.pos.runtime"])
class BackgroundWorkTest {
    @Test fun amefAgentExportsTheBackOfficeJob() = PosWorld.start { pair(DeviceRole.POS) }.use { w ->
        w.launch()
        // The job's status and uploads are asserted on this same object after the cycle, so the
        // server updates it in place.
        val job = w.server.addAmefJob("2024-05-01", "2024-05-02")
        w.wait(5.0) // first agent cycle: heartbeat, poll, export (0x80), uploads, complete
        w.ui.waitUntil(10_000) { w.ui.hasText("Sincronizare finalizată") && w.ui.hasText("100%  •  portal.example") }
        val heartbeat = w.server.data.getAsJsonObject("amef_heartbeat").getAsJsonArray("fiscal_devices")[0].asJsonObject
        assertEquals(w.mirivo.fiscalNumber, heartbeat["fiscal_series"].asString)
        // Both command codes must appear in the printer's command log; only their presence is
        // checked, not their order or count.
        assertTrue(0x7B in w.mirivo.commands && 0x80 in w.mirivo.commands)
        assertEquals("completed", job["status"].asString)
        // Each upload name joins the fiscal number with one day of the requested range, giving one
        // file per day, in order.
        assertEquals(listOf("4000123456_20240501.p7b", "4000123456_20240502.p7b"), job.getAsJsonArray("uploads").map { it.asJsonObject["name"].asString })
        assertTrue(job.getAsJsonArray("uploads")[1].asJsonObject["text"].asString.startsWith("AMEF 4000123456 20240502"))
        // The completion message is transient; waitUntil blocks until it has gone from the screen.
        w.ui.waitUntil { !w.ui.hasText("Sincronizare finalizată") }
    }

    @Test fun idleDeviceGoesToStandby() {
        PosWorld.start { pair(DeviceRole.POS) }.use { w ->
            w.launch(); w.wait(59.0)
            assertFalse(w.ui.hasText("AMEF Agent rămâne activ în fundal"))
            w.wait(2.0)
            assertTrue(w.ui.hasText("AMEF Agent rămâne activ în fundal"))
            w.ui.clickText("AMEF Agent rămâne activ în fundal") // a tap wakes it
            assertFalse(w.ui.hasText("AMEF Agent rămâne activ în fundal"))
            // The click at 40 s restarts the timer, so the next 40 s wait stays under the
            // threshold although 80 s have passed since waking.
            w.wait(40.0); w.ui.clickText("Toate"); w.wait(40.0) // any touch restarts the inactivity time
            assertFalse(w.ui.hasText("AMEF Agent rămâne activ în fundal"))
            // With one item in the cart, 65 s of inactivity, past the threshold, still shows no
            // standby banner.
            w.ui.clickText("Burger Clasic"); w.wait(65.0) // a cart keeps it awake
            assertTrue(w.ui.hasText("Coș (1) · 32,50 lei") && !w.ui.hasText("AMEF Agent rămâne activ în fundal"))
        }
        PosWorld.start { pair(DeviceRole.KIOSK) }.use { w ->
            w.launch(); w.wait(31.0)
            // Reads the stored screensaver setting; the kiosk has downloaded the server's video to
            // a local file, which must be 4096 bytes long.
            val video = runBlocking { LocalSettings(w.app).kioskScreensaverMedia.first() }
            assertEquals(w.server.base + "media/screensaver.mp4", video.remoteUrl)
            assertEquals(4096L, File(video.localPath).length())
            // isIdle follows the virtual clock, so 31 s are enough for the kiosk to go idle; the
            // standard screensaver text must be absent.
            assertTrue(PosRuntimeState.isIdle.value && !w.ui.hasText("TOUCH TO START")) // the video screensaver, not the standard one
        }
    }

    @Test fun fiscalHealthAndUsbEvents() = PosWorld.start {
        server.data.getAsJsonObject("amef_agent").addProperty("enabled", false)
        pair(DeviceRole.POS)
    }.use { w ->
        w.launch()
        // checks counts 0x5A commands in the printer's log. connected reads the repository's
        // diagnostics map, where a missing or non-true value counts as disconnected.
        fun checks() = w.mirivo.commands.count { it == 0x5A }
        fun connected() = w.activity.fiscalRepository.getDiagnostics()["is_connected"] == true
        assertTrue(connected())
        var n = checks(); w.wait(20.5)
        // 20.5 s of virtual time must add at least one 0x5A, so the check period is at most about
        // 20 s.
        assertTrue(checks() > n)
        // While AmefAgentState holds a progress update, 20 s pass without a new 0x5A. clear()
        // resets it before the USB steps.
        AmefAgentState.update(50, "AMEF", "transfer") // no health check while a transfer runs
        n = checks(); w.wait(20.0)
        assertEquals(n, checks()); AmefAgentState.clear()
        w.usb(false); assertFalse(connected())
        w.usb(true); assertTrue(connected())
        // After detaching, the device is re-added with permission and the permission broadcast is
        // sent by hand. This reconnects through the grant rather than through w.usb(true).
        w.usb(false); w.mirivo.connected = true
        shadowOf(w.app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(MirivoPrinterStandIn.usbDevice(), true)
        w.app.sendBroadcast(Intent("ro.s21.pos.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)); w.settle()
        assertTrue(connected())
        // Switching to a kitchen role must drop the fiscal connection and leave no bound service.
        runBlocking { LocalSettings(w.app).saveDeviceRole(DeviceRole.KDS_PRODUCTION) }; w.settle()
        assertFalse(connected())
        assertTrue(shadowOf(w.app).boundServiceConnections.isEmpty())
        // After the role change, neither 21 s of time nor a USB attach may send any printer
        // command.
        n = w.mirivo.commands.size; w.wait(21.0); w.usb(true)
        assertEquals(n, w.mirivo.commands.size)
    }
}
