/*
 * SerialName fixes each wire name, so renaming a constant keeps its serialized form unchanged.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Audio codec of the session, serialized in lower case. */
@Serializable
enum class AudioCodec {
    @SerialName("opus") OPUS,
    @SerialName("pcm")  PCM,
}
