/*
 * Serializable body of a pause message, carrying an optional reason.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * A reason missing from decoded input becomes null.
 */
@Serializable
data class PausePayload(
    val reason: String? = null,
)
