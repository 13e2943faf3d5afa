/*
 * Enumerates stream transports; each serializes as the lowercase name in its SerialName.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Транспорты потока. */
@Serializable
enum class Transport {
    @SerialName("webrtc")
    WEBRTC,

    @SerialName("es-stream")
    ES_STREAM,
}
