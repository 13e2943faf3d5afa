/*
 * Lists the supported video codecs, each serialized by kotlinx.serialization as the short
 * lowercase name in its SerialName.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Поддерживаемые кодеки. */
@Serializable
enum class VideoCodec {
    @SerialName("h264")
    H264,

    @SerialName("hevc")
    HEVC,

    @SerialName("av1")
    AV1,

    @SerialName("vp9")
    VP9,
}
