// Stands in for the device around the app: its network, the back office (BackOfficeServer), the Sunmi and Mirivo printers,
// and its screen and touch (MainActivity under the headless Compose host, on Robolectric's virtual clock). The start command
// and tests start the same world: PosWorld.start { pair(DeviceRole.POS) }.use { w -> w.launch(); w.ui.clickText(...) }
// (the test class needs @Config(shadows = [MirivoUsbConnectionShadow::class])).
package ro.s21.pos.host

import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.HeadlessComposeHost
import androidx.activity.compose.headlessCompose
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import ro.s21.pos.MainActivity
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalCache
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.domain.OrderRepository

class PosWorld private constructor() : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = BackOfficeServer.instance.apply { reset() }
    val sunmi = SunmiPrinterStandIn.install(app)
    val mirivo = MirivoPrinterStandIn.attach(app)
    lateinit var controller: ActivityController<MainActivity>
    lateinit var ui: HeadlessComposeHost
    val activity: MainActivity get() = controller.get()

    init {
        network(true)
        forgetMemory() // a fresh device: the app's in-memory catalogue and cart don't carry over from an earlier world in this JVM
    }

    private fun forgetMemory() { LocalCache.updateCategories(emptyList()); LocalCache.updateProducts(emptyList()); OrderRepository.clearCart() }

    /** Network on or off: off drops every connection to the back office and takes the device's INTERNET capability away. */
    fun network(on: Boolean) {
        server.unreachable = !on
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /** Stores [role] and pairs the device as the app does: a code registered, approved by the back office, the status read and stored by KioskRepository. */
    fun pair(role: DeviceRole) = runBlocking {
        val settings = LocalSettings(app)
        val repository = KioskRepository(app, settings)
        settings.saveDeviceRole(role)
        val code = repository.generatePairingCode()
        repository.startPairing(code).getOrThrow()
        server.approve(code)
        repository.checkPairingStatus(code).getOrThrow()
    }

    /** Plugs the fiscal printer out or back in, with the system's USB broadcast. */
    fun usb(plugged: Boolean) {
        val device = MirivoPrinterStandIn.usbDevice()
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        mirivo.connected = plugged
        if (plugged) usb.addOrUpdateUsbDevice(device, true) else usb.removeUsbDevice(device)
        app.sendBroadcast(Intent(if (plugged) UsbManager.ACTION_USB_DEVICE_ATTACHED else UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        settle()
    }

    /** Builds MainActivity and its screen; effects run on the main thread, their delay() on the main looper's virtual clock (as on the device). */
    fun launch(width: Int = 480, height: Int = 800): PosWorld {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui = activity.headlessCompose(width, height, beforeFrame = { ShadowLooper.idleMainLooper() }, effectContext = MainClockUnconfined)
        settle()
        return this
    }

    /** The app closes and starts again at the same screen size, as after a restart: what the device stored stays, what the app held in memory is gone. */
    fun relaunch() {
        val (width, height) = ui.width to ui.height
        close()
        forgetMemory()
        launch(width, height)
    }

    /** Sets the open Android date picker to that day ([month] 0-based, as Calendar's) and presses its OK button. */
    fun pickDate(year: Int, month: Int, day: Int) {
        val picker = ShadowDialog.getLatestDialog() as? DatePickerDialog
        check(picker != null && picker.isShowing) { "no date picker is open" }
        picker.updateDate(year, month, day); picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
    }

    /** Taps the node showing [text], then settles. */
    fun tap(text: String) { ui.clickText(text, idleMillis = 500); settle() }

    /** Runs the virtual clock (main looper and frames) [seconds] on, 100 ms at a time, then settles. */
    fun wait(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 100L)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            ui.advance(step)
            Thread.sleep(1)
            left -= step
        }
        settle()
    }

    /** Lets real time pass for work on other threads (HTTP, USB), drawing frames, until server and printer were quiet for 150 ms. */
    fun settle(maxMillis: Long = 3_000) {
        val start = System.nanoTime()
        do { Thread.sleep(10); ui.frame() } while (System.nanoTime() - start < maxMillis * 1_000_000 &&
            System.nanoTime() - maxOf(start, server.lastRequestNanos, mirivo.lastActivityNanos) < 150_000_000)
        ui.waitForIdle(500)
    }

    override fun close() {
        if (::ui.isInitialized) ui.close()
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    companion object {
        /** The server (reset), printers and network; [before] runs before anything is launched (e.g. pair(role)). */
        fun start(before: PosWorld.() -> Unit = {}): PosWorld = PosWorld().apply(before)
    }
}

/** The screen's effect context: effects resume on the main thread (as Android's UI dispatcher) and delay() runs on the main looper's virtual clock. */
val MainClockUnconfined: MainCoroutineDispatcher get() = Dispatchers.Main.immediate
