/*
 * Remote-control capabilities, each serialized as its lowercase SerialName string, so VOLUME
 * encodes as "volume", not "VOLUME".
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ControlCap {
    @SerialName("volume") VOLUME,
    @SerialName("mute") MUTE,
    @SerialName("standby") STANDBY,
    @SerialName("input") INPUT,
    @SerialName("launch") LAUNCH,
    @SerialName("key") KEY,
    @SerialName("pointer") POINTER,
    @SerialName("text") TEXT,
}
