package pro.zalvidor.screencast.tv.core

/**
 * The WebRTC peer: applies the remote offer, produces the local answer, feeds in
 * remote ICE candidates, and reports stats.
 */
interface PeerSession {
    /** Apply the remote [sdp], create the local answer, and hand its text to [onResult]. */
    fun acceptOffer(sdp: String, onResult: (Result<String>) -> Unit)

    /** Adds a remote ICE candidate. */
    fun addIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int)

    /** Sends a text frame on the control channel; returns whether it was sent. */
    fun sendControlText(text: String): Boolean

    /** Snapshot of raw stats values, handed to [onResult]; null when there is no inbound video. */
    fun collectStats(onResult: (RawStats?) -> Unit)

    /** Disposes the peer. */
    fun close()
}
