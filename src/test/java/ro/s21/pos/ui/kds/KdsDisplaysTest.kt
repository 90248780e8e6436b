package ro.s21.pos.ui.kds

import androidx.activity.compose.headlessCompose
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ro.s21.pos.MainActivity
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.host.MainClockUnconfined
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.PosWorld

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class])
class KdsDisplaysTest {
    private fun PosWorld.open(): PosWorld {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui = activity.headlessCompose(1280, 800, beforeFrame = { ShadowLooper.idleMainLooper() }, effectContext = MainClockUnconfined)
        settle(); return this
    }

    @Test fun explore() = PosWorld.start { pair(DeviceRole.KDS_PRODUCTION) }.use { w ->
        w.open(); w.wait(2.0)
        println("T1 " + w.ui.texts()); w.ui.writePng(File("/tmp/j9-1.png"))
        println("REQ " + w.server.requests)
        w.ui.clickText("Începe"); w.settle(); w.wait(5.0)
        println("T2 " + w.ui.texts()); w.ui.writePng(File("/tmp/j9-2.png"))
        println("REQ " + w.server.requests)
    }
}
