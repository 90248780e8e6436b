/*
 * Names the sound cues that S21SoundManager can load and play.
 */
package ro.s21.pos.ui.audio

enum class S21Sound {
    STARTUP,
    PAIRING_SUCCESS,
    NEW_ORDER,
    ORDER_READY,
    ADD_TO_CART,
}
