package app.musicbox

import kotlinx.serialization.Serializable

/**
 * State of a music-box UDP client (sender or receiver) and of an order's send/receive steps.
 * The sender and receiver report it; the order history stores it.
 */
@Serializable
enum class MusicBoxState {
    IDLE, INIT, READY, SENDING, SENT, LISTENING, STOPPED, ERROR, RECEIVED, STATELESS
}
