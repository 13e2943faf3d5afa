/*
 * Collects frame-pacing statistics for logcat. Every add call after the first sorts the gaps since
 * the previous frame's output, target and capture times into six buckets. It also counts frames
 * whose target lies after the output moment and tracks capture time minus output time. Once more
 * than five seconds have passed since the window began, it logs everything and resets the
 * counters.
 */
package pro.zalvidor.screencast.tv.android

import android.util.Log

/**
 * Сводка темпа вывода кадров: раз в пять секунд пишет в logcat гистограммы
 * интервалов вывода, показа и захвата.
 */
class PaceTrace {
    private val out = IntArray(6)
    private val tgt = IntArray(6)
    private val cap = IntArray(6)
    private var lastOut = 0L
    private var lastTarget = 0L
    private var lastCapture = 0L
    private var windowStart = 0L
    private var n = 0
    private var lagged = 0
    /**
     * Set from outside and only printed, converted from nanoseconds to milliseconds.
     */
    var pacerBuffer = 0L
    private var aheadSum = 0L
    private var aheadMin = Long.MAX_VALUE
    private var aheadMax = Long.MIN_VALUE

    /**
     * Inputs are nanoseconds; for example, a 16.7 ms gap (16_700_000) is at least 15 ms and under
     * 25 ms, so it lands in bucket 2.
     */
    private fun bucket(ns: Long): Int = when {
        ns < 5_000_000 -> 0
        ns < 15_000_000 -> 1
        ns < 25_000_000 -> 2
        ns < 45_000_000 -> 3
        ns < 70_000_000 -> 4
        else -> 5
    }

    /** Учитывает выведенный кадр: now — момент вывода, target — целевое время показа, capture — время захвата. */
    fun add(now: Long, target: Long, capture: Long) {
        // The first frame has no predecessor, so it only seeds the last-seen times.
        if (lastOut != 0L) {
            out[bucket(now - lastOut)]++
            tgt[bucket(target - lastTarget)]++
            cap[bucket(capture - lastCapture)]++
            if (target > now) lagged++
            // Разница между временем кадра и моментом вывода.
            val ahead = capture - now
            aheadSum += ahead
            aheadMin = minOf(aheadMin, ahead)
            aheadMax = maxOf(aheadMax, ahead)
            n++
        }
        lastOut = now
        lastTarget = target
        lastCapture = capture
        if (windowStart == 0L) windowStart = now
        if (now - windowStart > 5_000_000_000L) {
            Log.d(
                "ScreenCastPace",
                "n=$n выход=${out.toList()} показ=${tgt.toList()} захват=${cap.toList()} " +
                    "отложено=$lagged буфер=${pacerBuffer / 1_000_000}мс " +
                    "[<5,<15,<25,<45,<70,>=70 мс] время кадра − сейчас: " +
                    "ср ${aheadSum / maxOf(n, 1) / 1_000_000} " +
                    "мин ${aheadMin / 1_000_000} макс ${aheadMax / 1_000_000} мс",
            )
            out.fill(0)
            tgt.fill(0)
            cap.fill(0)
            lagged = 0
            n = 0
            windowStart = now
            // Min and max restart at the opposite extremes so that the first sample of the next
            // window replaces them.
            aheadSum = 0
            aheadMin = Long.MAX_VALUE
            aheadMax = Long.MIN_VALUE
        }
    }
}
