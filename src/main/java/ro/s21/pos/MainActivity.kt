/*
 * Wires a kiosk activity's background hardware services to the device role in the settings. Each
 * time the role flow emits a new value, configureRoleServices either brings up the fiscal side or
 * tears it down. Bringing it up means binding the Sunmi printer service, registering a USB
 * receiver, warming up the fiscal repository and starting polling loops. Lifecycle callbacks and
 * USB broadcasts trigger more warm-ups only while the active role supports fiscal work. The
 * activity also follows the orientation preference and keeps the system bars hidden.
 */
package ro.s21.pos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ro.s21.pos.amef.AmefAgentManager
import ro.s21.pos.amef.AmefAgentState
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.data.local.LocalCache
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.domain.FiscalRepository
import ro.s21.pos.domain.KioskRepository
import ro.s21.pos.domain.OnlineOrdersRepository
import ro.s21.pos.domain.SalesRepository
import ro.s21.pos.printer.mirivo.S21MirivoUsbConnector
import ro.s21.pos.printer.sunmi.SunmiPrinterManager
import ro.s21.pos.runtime.PosRuntimeState
import ro.s21.pos.ui.theme.SelfOrderTheme
import ro.s21.pos.util.KioskLogger

class MainActivity : ComponentActivity() {

    /**
     * Each dependency is built on first access. fiscalRepository and sunmiPrinterManager receive
     * the activity itself, while the others get the application context or only the settings.
     */
    internal val localSettings by lazy { LocalSettings(applicationContext) }
    internal val kioskRepository by lazy { KioskRepository(applicationContext, localSettings) }
    internal val fiscalRepository by lazy { FiscalRepository(this, localSettings) }
    internal val sunmiPrinterManager by lazy { SunmiPrinterManager(this) }
    internal val onlineOrdersRepository by lazy { OnlineOrdersRepository(localSettings) }
    internal val salesRepository by lazy { SalesRepository(localSettings) }
    private val amefAgentManager by lazy { AmefAgentManager(localSettings, fiscalRepository) }

    /**
     * These flags make binding and receiver registration happen once, and make teardown skip what
     * was never set up.
     */
    private var usbReceiverRegistered = false
    private var sunmiServiceBound = false
    private var fiscalHealthJob: Job? = null
    private var amefAgentJob: Job? = null
    /**
     * This is null until the role flow first emits, so onResume and onNewIntent skip warm-up
     * before then.
     */
    private var activeRole: DeviceRole? = null

    /**
     * Attach events and granted permission launch warmUp in a coroutine, while detach disconnects
     * at once. A permission intent without the granted extra counts as denied because the default
     * is false.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> lifecycleScope.launch { fiscalRepository.warmUp() }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    fiscalRepository.disconnect()
                    KioskLogger.log("Mirivo USB disconnected")
                }
                S21MirivoUsbConnector.ACTION_USB_PERMISSION -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        KioskLogger.log("Mirivo USB permission granted: ${device?.deviceName.orEmpty()}")
                        lifecycleScope.launch { fiscalRepository.warmUp() }
                    } else {
                        KioskLogger.log("Mirivo USB permission denied")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cache is read from disk synchronously, before the collectors and the Compose content
        // start.
        LocalCache.loadFromDisk(this)
        hideSystemUI()
        lifecycleScope.launch {
            // distinctUntilChanged keeps a repeated role from cancelling and restarting the
            // monitors.
            localSettings.deviceRole
                .distinctUntilChanged()
                .collect { role -> configureRoleServices(role) }
        }
        lifecycleScope.launch {
            // Any preference value other than the two constants falls back to
            // SCREEN_ORIENTATION_UNSPECIFIED.
            localSettings.screenOrientation.collect { pref ->
                requestedOrientation = when (pref) {
                    LocalSettings.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    LocalSettings.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }
        setContent {
            SelfOrderTheme {
                MainScreen(this@MainActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        PosRuntimeState.markInteraction()
        // The comparison with true also treats a null role as not fiscal.
        if (activeRole?.supportsFiscal == true) {
            lifecycleScope.launch { fiscalRepository.warmUp() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED && activeRole?.supportsFiscal == true) {
            lifecycleScope.launch { fiscalRepository.warmUp() }
        }
    }

    private fun registerUsbReceiver() {
        if (usbReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(S21MirivoUsbConnector.ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From Android 13, registration needs an explicit export flag. Not exported keeps out
        // broadcasts from other apps, while system USB broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }
        usbReceiverRegistered = true
    }

    /**
     * Both jobs are cancelled first, so every call restarts the monitors from scratch. For
     * example, switching from a fiscal AMEF role to a non-fiscal one disconnects the repository,
     * unregisters the receiver and unbinds the printer service, and no loop remains running.
     */
    internal fun configureRoleServices(role: DeviceRole?) {
        activeRole = role
        fiscalHealthJob?.cancel()
        amefAgentJob?.cancel()

        if (role?.supportsFiscal == true) {
            if (!sunmiServiceBound) {
                sunmiPrinterManager.bindService()
                sunmiServiceBound = true
            }
            registerUsbReceiver()
            lifecycleScope.launch { fiscalRepository.warmUp() }
            startFiscalHealthMonitor()
            if (role.supportsAmef) {
                startAmefAgentMonitor()
            }
        } else {
            fiscalRepository.disconnect()
            if (usbReceiverRegistered) {
                // unregisterReceiver throws if the receiver is not registered, so failures are
                // swallowed and the flag is still cleared.
                runCatching { unregisterReceiver(usbReceiver) }
                usbReceiverRegistered = false
            }
            if (sunmiServiceBound) {
                sunmiPrinterManager.unbindService()
                sunmiServiceBound = false
            }
        }
    }

    /**
     * The first check comes 20 seconds after start, because configureRoleServices has just warmed
     * up. runCatching keeps a failing warm-up from ending the loop.
     */
    private fun startFiscalHealthMonitor() {
        fiscalHealthJob?.cancel()
        fiscalHealthJob = lifecycleScope.launch {
            while (true) {
                delay(20_000)
                // Skip the health check while an AMEF transfer is running
                if (!AmefAgentState.state.value.running) {
                    runCatching { fiscalRepository.warmUp() }
                }
            }
        }
    }

    private fun startAmefAgentMonitor() {
        amefAgentJob?.cancel()
        amefAgentJob = lifecycleScope.launch {
            // Starting at 0 makes the first pass with a token always sync, since now minus 0
            // exceeds 60,000.
            var lastConfigSyncAt = 0L
            // The first cycle waits 5 seconds after the monitor starts.
            delay(5_000L)
            while (true) {
                val now = System.currentTimeMillis()
                val token = localSettings.token.first()
                if (!token.isNullOrBlank()) {
                    val config = localSettings.amefAgent.first()
                    // A blank agent token forces a sync on every pass. Otherwise, with a sync at
                    // t=0 and passes about 15 s apart, t=15, 30 and 45 skip and t=60 syncs again.
                    val shouldSyncConfig = config.agentToken.isBlank() || (now - lastConfigSyncAt) >= 60_000L
                    if (shouldSyncConfig) {
                        runCatching { kioskRepository.sync() }
                        // The timestamp advances even when sync threw, so a failed sync is retried
                        // only after another 60 seconds unless the agent token is blank.
                        lastConfigSyncAt = now
                    }
                    // The agent cycle runs on every pass that has a token, whether or not a sync
                    // happened.
                    runCatching { amefAgentManager.runCycle() }
                }
                delay(15_000L)
            }
        }
    }

    /**
     * Teardown mirrors configureRoleServices and resets the flags, though the lifecycle scope
     * would also cancel the jobs.
     */
    override fun onDestroy() {
        if (usbReceiverRegistered) runCatching { unregisterReceiver(usbReceiver) }
        usbReceiverRegistered = false
        fiscalHealthJob?.cancel()
        amefAgentJob?.cancel()
        fiscalRepository.disconnect()
        if (sunmiServiceBound) {
            sunmiPrinterManager.unbindService()
        }
        sunmiServiceBound = false
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars revealed while focus was elsewhere, for example by a dialog, are hidden again when
        // focus returns.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * With the sticky immersive flag, a swipe shows the bars only briefly before they hide again
     * on their own.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
