package pro.zalvidor.screencast.tv.core

/** Creates WebRTC peer sessions. */
interface PeerFactory {
    /** Creates a peer session reporting to [events], configured with [ice]. */
    fun create(events: PeerEvents, ice: IceConfig): PeerSession
}
