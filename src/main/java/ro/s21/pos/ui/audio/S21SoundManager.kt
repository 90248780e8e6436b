/*
 * Plays short interface sounds from raw resources through one SoundPool with at most four
 * simultaneous streams. Each cue starts loading at construction. play starts a cue at once if its
 * sample has finished loading; otherwise it records the volume so the load-complete listener plays
 * it then. release empties both sets and frees the pool.
 */
package ro.s21.pos.ui.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import ro.s21.pos.R

class S21SoundManager(context: Context) {
    private val soundPool = SoundPool.Builder()
        .setMaxStreams(4)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    private val loaded = mutableSetOf<Int>()
    /**
     * Maps a sample ID to the last requested volume, so several requests made before loading
     * finishes play the sound only once.
     */
    private val pending = mutableMapOf<Int, Float>()
    private val sounds: Map<S21Sound, Int>

    init {
        // Plays a sound that was requested before its sample finished loading.
        soundPool.setOnLoadCompleteListener { pool, sampleId, status ->
            if (status == 0) {
                // Status 0 means the sample loaded successfully.
                loaded += sampleId
                pending.remove(sampleId)?.let { volume ->
                    pool.play(sampleId, volume, volume, 1, 0, 1f)
                }
            }
        }
        sounds = mapOf(
            S21Sound.STARTUP to soundPool.load(context, R.raw.s21_startup, 1),
            S21Sound.PAIRING_SUCCESS to soundPool.load(context, R.raw.s21_pairing_success, 1),
            S21Sound.NEW_ORDER to soundPool.load(context, R.raw.s21_new_order, 1),
            S21Sound.ORDER_READY to soundPool.load(context, R.raw.s21_order_ready, 1),
            S21Sound.ADD_TO_CART to soundPool.load(context, R.raw.s21_add_to_cart, 1),
        )
    }

    fun play(sound: S21Sound, volume: Float = 1f) {
        val id = sounds[sound] ?: return
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0, keeping the value in SoundPool's
        // volume range.
        val safeVolume = volume.coerceIn(0f, 1f)
        if (id in loaded) {
            soundPool.play(id, safeVolume, safeVolume, 1, 0, 1f)
        } else {
            pending[id] = safeVolume
        }
    }

    fun release() {
        // Clearing pending first drops any queued plays before the pool is released.
        pending.clear()
        loaded.clear()
        soundPool.release()
    }
}
