/*
 * Serializable enum whose two constants are written and read as the lowercase names all and relay.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class IceTransportPolicy {
    @SerialName("all") ALL,
    @SerialName("relay") RELAY
}
