/*
 * Serializable snapshot of connection metrics; e2eMs and candidateType may be absent from input
 * and then decode as null.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StatsPayload(
    val rttMs: Double,
    val bitrateKbps: Double,
    val lossPct: Double,
    val fps: Double,
    val decoder: String,
    val e2eMs: Double? = null,
    val candidateType: CandidateType? = null,
)
