/*
 * Serializable message whose only field holds one SDP session description string.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AnswerPayload(
    val sdp: String,
)
