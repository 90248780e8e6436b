package ro.s21.pos.app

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
class StartPathsTest {
    @Test fun explore() = PosWorld.start { pair(DeviceRole.POS) }.use { w ->
        w.launch()
        for (i in 1..8) { w.wait(0.3); println("T$i " + w.ui.texts()) }
        w.ui.writePng(File("/tmp/j5-1.png"))
        println("REQ " + w.server.requests)
    }
    @Test fun exploreOffline() = PosWorld.start { pair(DeviceRole.POS); network(false) }.use { w ->
        w.launch(); w.wait(3.0)
        println("OFF " + w.ui.texts())
    }
}
