// Stands in for the device's sound output: Robolectric's SoundPool never reports a sample loaded (so the app's chimes would wait
// forever); this one loads each sample at once and keeps every pool, so a test can ask which raw sounds were played.
// Register it with @Config(shadows = [SoundPoolStandIn::class]).
package ro.s21.pos.host

import android.content.Context
import android.media.SoundPool
import java.util.concurrent.CopyOnWriteArraySet
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

@Implements(SoundPool::class)
class SoundPoolStandIn : ShadowSoundPool() {
    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int =
        super.load(context, resId, priority).also { pools += this; notifyResourceLoaded(resId, true) }

    companion object {
        private val pools = CopyOnWriteArraySet<SoundPoolStandIn>()
        /** How many times the raw sound [resId] (R.raw.*) was played by any pool since [reset]. */
        fun played(resId: Int) = pools.sumOf { it.getResourcePlaybacks(resId).size }
        fun reset() = pools.forEach { it.clearPlayed() }
    }
}
