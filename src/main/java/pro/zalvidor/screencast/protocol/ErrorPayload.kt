/*
 * Serializable error with required code and message; relatesTo may be omitted.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(
    val code: String,
    val message: String,
    val relatesTo: String? = null
)
