package pro.zalvidor.screencast.tv.core

/**
 * Events emitted by the WebRTC layer ([PeerSession]) into the portable
 * receiver state machine.
 */
interface PeerEvents {
    /** Peer connection state transitions. */
    fun onConnectionState(state: String)

    /** An inbound track of the given kind was added. */
    fun onTrack(kind: String)

    /** The data channel delivered a text frame. */
    fun onControlText(text: String)

    /** A local ICE candidate was gathered; a null [candidate] marks the end of gathering. */
    fun onLocalCandidate(candidate: String?, sdpMid: String?, sdpMLineIndex: Int?)
}
