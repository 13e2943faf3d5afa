/*
 * Serializable payload wrapping one sdp string, which decoding requires because it has no default.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class OfferPayload(
    val sdp: String
)
