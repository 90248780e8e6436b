package ro.s21.pos.ui.cart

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
class PosSaleTest {
    private fun PosWorld.open(): PosWorld {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui = activity.headlessCompose(1280, 800, beforeFrame = { ShadowLooper.idleMainLooper() }, effectContext = MainClockUnconfined)
        settle(); return this
    }

    @Test fun explore() = PosWorld.start { pair(DeviceRole.POS) }.use { w ->
        w.open(); w.wait(2.0)
        println("TEXTS1 " + w.ui.texts()); w.ui.writePng(File("/tmp/j6-1.png"))
        w.ui.clickText("Burger Clasic"); w.ui.clickText("Cola 0.5L")
        println("TEXTS2 " + w.ui.texts()); w.ui.writePng(File("/tmp/j6-2.png"))
    }
}
