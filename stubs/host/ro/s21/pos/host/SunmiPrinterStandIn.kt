// Stands in for the Sunmi inner printer service (woyou.aidlservice.jiuiv5.IWoyouService, bound by SunmiPrinterManager):
// keeps each committed print job's text and hands it to onPrint (the start command prints it).
package ro.s21.pos.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiPrinterStandIn : IWoyouService.Stub() {
    val printed = CopyOnWriteArrayList<String>()
    @Volatile var onPrint: (String) -> Unit = {}
    private var buffer: StringBuilder? = null

    override fun printerInit(callback: ICallback?) { callback?.onRunResult(true) }
    override fun enterPrinterBuffer(clean: Boolean) { synchronized(this) { if (clean || buffer == null) buffer = StringBuilder() } }
    override fun printText(text: String, callback: ICallback?) {
        synchronized(this) { buffer?.append(text) } ?: emit(text)
        callback?.onRunResult(true)
    }
    override fun printerFeedLines(lines: Int, callback: ICallback?) { callback?.onRunResult(true) }
    override fun cutPaper(callback: ICallback?) { callback?.onRunResult(true) }
    override fun exitPrinterBuffer(commit: Boolean) {
        val job = synchronized(this) { buffer.also { buffer = null } }
        if (commit && job != null) emit(job.toString())
    }
    override fun sendRAWData(data: ByteArray, callback: ICallback?) { callback?.onRunResult(true) }

    private fun emit(text: String) { printed += text; onPrint(text) }

    companion object {
        /** Answers the app's bind intent (SunmiPrinterManager.bindService: this action and package) with a new stand-in. */
        fun install(app: Application): SunmiPrinterStandIn = SunmiPrinterStandIn().also {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
                ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"), it)
        }
    }
}
