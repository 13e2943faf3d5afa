/*
 * Serializable payload whose five fields all default to null, so a message omitting any key still
 * decodes.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class IceServersPayload(
    val servers: List<IceServer>? = null,
    val expiresAt: Long? = null,
    val policy: IceTransportPolicy? = null,
    val sfu: SfuInfo? = null,
    val esRelay: EsRelayInfo? = null
)
