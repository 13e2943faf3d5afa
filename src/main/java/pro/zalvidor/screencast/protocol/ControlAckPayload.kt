package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/** Reply to a ControlPayload. */
@Serializable
data class ControlAckPayload(
    val requestId: String,
    val status: ControlStatus,
    val error: String? = null,
)
