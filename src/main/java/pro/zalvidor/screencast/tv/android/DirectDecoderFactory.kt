package pro.zalvidor.screencast.tv.android

import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoDecoderFallback
import pro.zalvidor.screencast.tv.core.ChangeFlag

/**
 * Decoder factory for WebRTC that hands H.264 to [DirectH264Decoder] when a hardware
 * AVC decoder exists. The direct decoder is wrapped in [VideoDecoderFallback] so that
 * libwebrtc can switch to the decoder from [regular]; other codecs go to [regular] as is.
 *
 * [active] is set while a direct decoder is running.
 */
class DirectDecoderFactory(
    private val output: DirectVideoSurface,
    private val regular: VideoDecoderFactory,
) : VideoDecoderFactory {

    val active = ChangeFlag()
    val directActive: Boolean get() = active.value

    internal fun setDirectActive(value: Boolean) = active.set(value)

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
        // The regular decoder is created before the codec check so it can serve both as the plain
        // result and as the fallback wrapped around the direct one.
        val regular = regular.createDecoder(info)
        return when {
            !info.name.equals("H264", ignoreCase = true) -> regular
            // Without a hardware AVC decoder the direct path would only fail in initDecode, so the
            // regular decoder is used from the start.
            findAvcDecoder() == null -> regular
            else -> {
                val direct = DirectH264Decoder(output, this)
                // If the regular factory cannot make an H.264 decoder, the direct one runs alone
                // with nothing to fall back to.
                if (regular != null) VideoDecoderFallback(regular, direct) else direct
            }
        }
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> = regular.supportedCodecs
}
