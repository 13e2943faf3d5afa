/*
 * Wire names follow the standard ICE candidate type tokens, so decoded strings map directly to
 * constants.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** WebRTC ICE candidate type. */
@Serializable
enum class CandidateType {
    @SerialName("host") HOST,
    @SerialName("srflx") SRFLX,
    @SerialName("prflx") PRFLX,
    @SerialName("relay") RELAY,
}
