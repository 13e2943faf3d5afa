/*
 * Immutable snapshot of one statistics sample; frame size may be null, and candidateType is
 * optional.
 */
package pro.zalvidor.screencast.tv.core

data class RawStats(
    val rttMs: Double,
    val bytesReceived: Long,
    val timestampMs: Double,
    val packetsLost: Long,
    val packetsReceived: Long,
    val decoder: String,
    val frameWidth: Int?,
    val frameHeight: Int?,
    val fps: Double,
    val candidateType: String? = null,
)
