package pro.zalvidor.screencast.tv.android

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.PeerConnectionFactory

/**
 * The libwebrtc side shared by every session: the EGL context the renderer draws with, the
 * peer-connection factory, and the decoder factory with the direct H.264 path ([decoders], null
 * without a hardware AVC decoder).
 */
class WebRtcEngine private constructor(
    val egl: EglBase,
    val factory: PeerConnectionFactory,
    val decoders: DirectDecoderFactory?,
    /** Names of the hardware video decoders, such as "H264" or "HEVC". */
    val hardwareCodecs: List<String>,
) {
    /** Whether frames currently go straight to the SurfaceView instead of the renderer. */
    val directActive: Boolean get() = decoders?.directActive == true

    fun release() {
        factory.dispose()
        egl.release()
    }

    companion object {
        fun create(context: Context, direct: DirectVideoSurface): WebRtcEngine {
            AvSync.init(context)
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            val egl = EglBase.create()
            val regular = DefaultVideoDecoderFactory(egl.eglBaseContext)
            val decoders = findAvcDecoder()?.let { DirectDecoderFactory(direct, regular) }
            val factory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(decoders ?: regular)
                .createPeerConnectionFactory()
            val hardware = HardwareVideoDecoderFactory(egl.eglBaseContext).supportedCodecs.map { it.name }
            return WebRtcEngine(egl, factory, decoders, hardware)
        }
    }
}
