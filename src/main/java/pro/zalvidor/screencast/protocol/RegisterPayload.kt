/*
 * Serializable registration data giving role and device identity; room, session token and platform
 * default to null when absent from input.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegisterPayload(
    val role: Role,
    val deviceId: String,
    val deviceName: String,
    val room: String? = null,
    val sessionToken: String? = null,
    val platform: Platform? = null,
)
