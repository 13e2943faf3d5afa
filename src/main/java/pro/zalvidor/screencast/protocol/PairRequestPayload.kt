/*
 * Serializable pairing request carrying a code string and a PairMethod value.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairRequestPayload(
    /** Pairing code. */
    val code: String,
    /** Pairing method. */
    val method: PairMethod,
)
