package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/** Описание видеопотока. */
@Serializable
data class VideoFormat(
    val codec: VideoCodec,
    val w: Long,
    val h: Long,
    val fps: Int,
)
