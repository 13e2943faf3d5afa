package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * Audio-track parameters: the [codec], the sample rate [sr] and the channel
 * count [ch].
 */
@Serializable
data class AudioFormat(
    val codec: AudioCodec,
    val sr: Long,
    val ch: Int,
)
