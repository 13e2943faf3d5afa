package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Remote-control commands. */
@Serializable
enum class ControlCmd {
    /**
     * Unlike ControlCap, volume splits into three commands and mute into two; hyphenated serial
     * names mean VOLUME_SET encodes as "volume-set".
     */
    @SerialName("volume-set") VOLUME_SET,
    @SerialName("volume-up") VOLUME_UP,
    @SerialName("volume-down") VOLUME_DOWN,
    @SerialName("mute") MUTE,
    @SerialName("unmute") UNMUTE,
    @SerialName("standby") STANDBY,
    @SerialName("input") INPUT,
    @SerialName("launch") LAUNCH,
    @SerialName("key") KEY,
    @SerialName("pointer") POINTER,
    @SerialName("text") TEXT,
    /**
     * IDR has no matching ControlCap entry.
     */
    @SerialName("idr") IDR,
}
