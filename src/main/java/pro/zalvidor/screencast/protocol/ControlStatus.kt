/*
 * Result codes carried by ControlAckPayload.status, serialized as the lowercase strings "ok",
 * "unsupported" and "error".
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ControlStatus {
    @SerialName("ok") OK,
    @SerialName("unsupported") UNSUPPORTED,
    @SerialName("error") ERROR,
}
