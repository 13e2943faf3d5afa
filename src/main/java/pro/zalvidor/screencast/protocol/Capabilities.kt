/*
 * Lists the transports, video codecs and control features on offer; audio codecs and the width,
 * height and frame-rate caps default to null, so they may be omitted.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Capabilities(
    val transports: List<Transport>,
    val codecs: List<VideoCodec>,
    val audioCodecs: List<AudioCodec>? = null,
    val control: List<ControlCap>,
    val maxWidth: Long? = null,
    val maxHeight: Long? = null,
    val maxFps: Long? = null,
)
