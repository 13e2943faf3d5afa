package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * Resume payload.
 *
 * [reason] is an optional textual hint.
 */
@Serializable
data class ResumePayload(
    val reason: String? = null
)
