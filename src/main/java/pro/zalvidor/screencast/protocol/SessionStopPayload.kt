package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * Payload for signalling the end of a session.
 *
 * [reason] is an optional textual explanation.
 */
@Serializable
data class SessionStopPayload(
    val reason: String? = null
)
