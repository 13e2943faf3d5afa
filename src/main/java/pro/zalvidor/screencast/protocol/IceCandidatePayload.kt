package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * One ICE candidate; an empty [candidate] marks the end of gathering.
 */
@Serializable
data class IceCandidatePayload(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Long? = null,
)
