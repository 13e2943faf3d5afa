package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * Payload used when signalling the beginning of a session.
 *
 * [sessionId] identifies the session. [transport] describes which
 * transport is expected for this session. [reason] is an optional textual
 * hint.
 */
@Serializable
data class SessionStartPayload(
    val sessionId: String? = null,
    val transport: Transport? = null,
    val reason: String? = null
)
