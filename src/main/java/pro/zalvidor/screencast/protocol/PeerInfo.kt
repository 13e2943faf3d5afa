/*
 * Serializable description of a peer, giving its id, role, device name and platform.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * Only platform may be left out, in which case it defaults to null.
 */
@Serializable
data class PeerInfo(
    val peerId: String,
    val role: Role,
    val deviceName: String,
    val platform: Platform? = null,
)
