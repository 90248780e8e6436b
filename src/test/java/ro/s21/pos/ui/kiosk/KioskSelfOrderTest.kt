package ro.s21.pos.ui.kiosk

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.host.MirivoUsbConnectionShadow
import ro.s21.pos.host.PosWorld

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MirivoUsbConnectionShadow::class])
class KioskSelfOrderTest {
    @Test fun explore() = PosWorld.start { pair(DeviceRole.KIOSK) }.use { w ->
        w.launch(); w.wait(2.0)
        println("T1 " + w.ui.texts()); w.ui.writePng(File("/tmp/j7-1.png"))
        println("REQ " + w.server.requests)
    }
}
