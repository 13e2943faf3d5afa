/*
 * Serializable host and port pair; both fields must be present when decoding.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class EsRelayInfo(
    val host: String,
    val port: Int
)
