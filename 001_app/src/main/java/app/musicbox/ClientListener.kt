package app.musicbox

/**
 * Told by UdpSender and UdpReceiver about their state and about each received message.
 */
interface ClientListener {

    fun onStateChanged(order: String, state: MusicBoxState, description: String)

    fun onMessage(order: String, message: String)
}
