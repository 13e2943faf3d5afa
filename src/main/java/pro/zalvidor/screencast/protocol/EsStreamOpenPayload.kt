/*
 * Serializable message bundling an endpoint, a TLS flag, and video and audio formats.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * Input that omits relay still decodes, leaving it null.
 */
@Serializable
data class EsStreamOpenPayload(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val video: VideoFormat,
    val audio: AudioFormat,
    val relay: Boolean? = null,
)
