package pro.zalvidor.screencast.tv.android

import org.webrtc.SurfaceViewRenderer
import pro.zalvidor.screencast.tv.core.IceConfig
import pro.zalvidor.screencast.tv.core.PeerEvents
import pro.zalvidor.screencast.tv.core.PeerFactory
import pro.zalvidor.screencast.tv.core.PeerSession

/**
 * Production [PeerFactory] backed by libwebrtc: builds a [WebRtcPeer] rendering into [renderer],
 * with ICE servers and relay policy taken from the session's [IceConfig].
 */
class WebRtcPeerFactory(
    private val engine: WebRtcEngine,
    private val renderer: SurfaceViewRenderer,
    private val scheduler: MainScheduler,
) : PeerFactory {
    /**
     * Each call builds a new WebRtcPeer, while every peer from this factory shares the one engine,
     * renderer and scheduler.
     */
    override fun create(events: PeerEvents, ice: IceConfig): PeerSession =
        WebRtcPeer(engine, renderer, events, scheduler, toIceServers(ice), relayOnly(ice))
}
