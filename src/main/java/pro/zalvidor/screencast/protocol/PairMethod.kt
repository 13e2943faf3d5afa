/*
 * Pairing methods, serialized under the lowercase names pin, qr and manual.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PairMethod {
    @SerialName("pin") PIN,
    @SerialName("qr") QR,
    @SerialName("manual") MANUAL,
}
