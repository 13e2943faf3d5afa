/*
 * Serializable pairing reply carrying an ok flag and an optional token, expiry or error, each
 * defaulting to null.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairConfirmPayload(
    val ok: Boolean,
    val sessionToken: String? = null,
    val expiresAt: Long? = null,
    val error: String? = null,
)
