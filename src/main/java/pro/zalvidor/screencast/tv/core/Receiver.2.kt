package pro.zalvidor.screencast.tv.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import pro.zalvidor.screencast.protocol.CandidateType
import pro.zalvidor.screencast.protocol.ControlCap
import pro.zalvidor.screencast.protocol.ControlCmd

internal const val RECEIVER_ERROR_PREFIX = "receiver-error:"

/**
 * Each control command maps to the capability it needs, so several commands can share one
 * capability, as the three volume commands share VOLUME.
 */
val CONTROL_CAP: Map<ControlCmd, ControlCap> = mapOf(
    ControlCmd.VOLUME_SET to ControlCap.VOLUME,
    ControlCmd.VOLUME_UP to ControlCap.VOLUME,
    ControlCmd.VOLUME_DOWN to ControlCap.VOLUME,
    ControlCmd.MUTE to ControlCap.MUTE,
    ControlCmd.UNMUTE to ControlCap.MUTE,
    ControlCmd.STANDBY to ControlCap.STANDBY,
    ControlCmd.INPUT to ControlCap.INPUT,
    ControlCmd.LAUNCH to ControlCap.LAUNCH,
    ControlCmd.KEY to ControlCap.KEY,
    ControlCmd.POINTER to ControlCap.POINTER,
    ControlCmd.TEXT to ControlCap.TEXT,
)

/**
 * Maps a candidate type string such as "srflx" to its enum; unknown or null values give null.
 */
fun candidateTypeOf(value: String?): CandidateType? = when (value) {
    "host" -> CandidateType.HOST
    "srflx" -> CandidateType.SRFLX
    "prflx" -> CandidateType.PRFLX
    "relay" -> CandidateType.RELAY
    else -> null
}

/** Flatten JSON args to a string map; non-primitive values are skipped. */
fun flatArgs(args: JsonObject?): Map<String, String> {
    if (args == null) return emptyMap()
    val out = LinkedHashMap<String, String>(args.size)
    for ((key, value) in args) {
        // A null or non-primitive value hits continue, so the key is left out rather than mapped
        // to an empty string.
        out[key] = (value as? JsonPrimitive)?.content ?: continue
    }
    return out
}
