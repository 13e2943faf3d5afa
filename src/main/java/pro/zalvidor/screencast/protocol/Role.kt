package pro.zalvidor.screencast.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Role of an application instance, serialized as `pc` or `tv`.
 */
@Serializable
enum class Role {
    /**
     * Wire names are lowercase; renaming these constants changes nothing serialized.
     */
    @SerialName("pc") PC,
    @SerialName("tv") TV
}
