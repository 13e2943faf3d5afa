package pro.zalvidor.screencast.tv.core

/**
 * Minimal numeric snapshot of the live stream. Defaults mean "not yet known" (`decoder`
 * defaults to a dash); `candidateType` is `null` until known.
 */
data class ReceiverStats(
    val rttMs: Double = 0.0,
    val bitrateKbps: Double = 0.0,
    val lossPct: Double = 0.0,
    val fps: Double = 0.0,
    val decoder: String = "-",
    val width: Int? = null,
    val height: Int? = null,
    val candidateType: String? = null,
)
