package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Remote-control command. */
@Serializable
data class ControlPayload(
    val cmd: ControlCmd,
    val requestId: String,
    val args: JsonObject? = null,
)
