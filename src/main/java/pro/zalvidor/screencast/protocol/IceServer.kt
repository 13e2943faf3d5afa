package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * One STUN/TURN server; the credentials are absent for plain STUN.
 */
@Serializable
data class IceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
