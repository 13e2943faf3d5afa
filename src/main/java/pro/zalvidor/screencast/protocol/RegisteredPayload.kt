/*
 * Serializable peer id and room, plus an optional pair code and expiry that default to null when
 * absent.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegisteredPayload(
    val peerId: String,
    val room: String,
    val pairCode: String? = null,
    val expiresAt: Long? = null,
)
