package pro.zalvidor.screencast.tv.android

import kotlin.collections.ArrayDeque

/**
 * Selects when to show each frame by the monotonic clock, for releaseOutputBuffer().
 *
 * Calculation:
 *   lateness = local arrival time – source capture time, over a sliding window of recent frames.
 * The frame is shown at capture time + 95th percentile of lateness + a small margin.
 * [bufferNs] is how far that budget sits above the median lateness.
 *
 * Guard rails:
 *   - target is not earlier than now;
 *   - consecutive targets are at least MIN_SPACING_NS apart;
 *   - a target more than MAX_HOLD_NS ahead is replaced by now.
 */
class FramePacer {

    private val lateness = ArrayDeque<Long>()
    private var lastTargetNs = 0L

    /** The current budget above the median lateness. */
    var bufferNs = 0L
        private set

    /**
     * @param nowNs monotonic now (System.nanoTime)
     * @param captureNs timestamp of the frame from RTP (remote sender clock)
     * @return monotonic time at which the frame should be released to MediaCodec
     */
    fun presentAt(nowNs: Long, captureNs: Long): Long {
        // Lateness mixes the sender and local clocks; only differences between samples matter, so
        // clock offset cancels out.
        lateness.addLast(nowNs - captureNs)
        if (lateness.size > WINDOW) lateness.removeFirst()
        if (lateness.size < MIN_SAMPLES) { // cold start: show immediately
            return nowNs.also { lastTargetNs = it }
        }

        val sorted = lateness.sorted()
        // Example: with 100 samples the index is 99*95/100 = 94; with 20 samples it is 18.
        val quantile = sorted[(sorted.size - 1) * PERCENTILE / 100]
        val median = sorted[sorted.size / 2]
        bufferNs = quantile + MARGIN_NS - median

        var target = captureNs + quantile + MARGIN_NS
        if (target < nowNs) target = nowNs
        // 12 ms spacing keeps bursts from being shown in the same refresh.
        if (target < lastTargetNs + MIN_SPACING_NS) target = lastTargetNs + MIN_SPACING_NS
        // Too far ahead: show now instead.
        if (target - nowNs > MAX_HOLD_NS) target = nowNs
        lastTargetNs = target
        return target
    }

    private companion object {
        const val WINDOW = 100
        const val MIN_SAMPLES = 20
        const val PERCENTILE = 95
        const val MAX_HOLD_NS = 120_000_000L
        const val MIN_SPACING_NS = 12_000_000L
        const val MARGIN_NS = 2_000_000L
    }
}
