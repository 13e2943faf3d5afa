/*
 * Serializable discovery message; room and peers decode as null when absent.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverPayload(
    val room: String? = null,
    val peers: List<PeerInfo>? = null
)
