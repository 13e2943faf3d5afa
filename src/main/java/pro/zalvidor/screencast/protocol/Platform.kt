package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** TV platform, serialized by its lowercase name. */
@Serializable
enum class Platform {
    /**
     * Wire names are fixed lowercase strings, so renaming constants won't change serialized
     * values.
     */
    @SerialName("webos") WEBOS,
    @SerialName("tizen") TIZEN,
    @SerialName("androidtv") ANDROIDTV,
}
