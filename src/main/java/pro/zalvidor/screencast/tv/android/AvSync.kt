/*
 * Keeps running estimates of audio and video delivery delay and turns their difference into a
 * smoothed hold-back for video frames. init reads the device output latency once. onDecoded and
 * onVideoStats feed the video estimate, and onAudioStats feeds the audio one. onAudioStats is the
 * only caller of update, so videoExtraNs changes only on audio stats and only once both estimates
 * exist. The stats methods take cumulative counters and work on deltas against the previous
 * sample, which reset discards.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.media.AudioManager
import android.util.Log

/**
 * Лип-синк: по статистике джиттер-буферов аудио и видео считает
 * сглаженную дополнительную задержку показа видеокадра (videoExtraNs),
 * которой видео догоняет звук.
 */
object AvSync {
    private const val MAX_STEP_MS = 10.0
    private const val DISPLAY_MS = 20.0
    private const val MAX_EXTRA_MS = 300.0
    private const val TAG = "ScreenCastAvSync"

    // задержка аудиовывода устройства (AudioManager.getOutputLatency)
    @Volatile
    var audioOutputMs = 100.0
        private set

    @Volatile
    private var decodeMs = 10.0

    /** сколько видеокадр ждёт в буфере до показа, мс */
    @Volatile
    var presentBufferMs = 0.0
    private var lastAudio: Pair<Double, Double>? = null
    private var audioBufferMs: Double? = null
    private var lastVideo: Triple<Double, Double, Double>? = null
    private var videoPathMs: Double? = null
    private var extraMs = 0.0

    /** доп. задержка показа видео, наносек. */
    @Volatile
    var videoExtraNs = 0L
        private set

    /** время декодирования кадра */
    fun onDecoded(ms: Double) {
        decodeMs = decodeMs * 0.9 + ms * 0.1 // EWMA
    }

    fun init(context: Context) {
        audioOutputMs = outputLatencyMs(context) ?: audioOutputMs
        Log.i(TAG, "аудиовывод устройства: $audioOutputMs мс")
    }

    private fun outputLatencyMs(context: Context): Double? {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The latency method is looked up by name through reflection; any failure, or a value
            // outside 1..500 ms, yields null, and init then keeps the 100 ms default.
            val method = AudioManager::class.java.getMethod("getOutputLatency", Int::class.javaPrimitiveType)
            val ms = (method.invoke(am, AudioManager.STREAM_MUSIC) as Int).toDouble()
            ms.takeIf { it in 1.0..500.0 }
        } catch (e: Exception) {
            Log.w(TAG, "задержка аудиовывода недоступна: $e")
            null
        }
    }

    fun onAudioStats(jitterBufferDelaySec: Double, emitted: Double) {
        val prev = lastAudio
        lastAudio = jitterBufferDelaySec to emitted
        if (prev == null || emitted <= prev.second) return
        // The change in cumulative jitter-buffer seconds over the change in emitted count gives
        // the mean delay per item for the interval, e.g. 0.5 s more over 25 more items is 20 ms; a
        // first sample or a non-increasing count only stores the baseline.
        val avgMs = (jitterBufferDelaySec - prev.first) / (emitted - prev.second) * 1000.0
        audioBufferMs = avgMs
        update()
    }

    fun onVideoStats(jitterBufferDelaySec: Double, emitted: Double, totalDecodeSec: Double) {
        val prev = lastVideo
        lastVideo = Triple(jitterBufferDelaySec, emitted, totalDecodeSec)
        if (prev == null || emitted <= prev.second) return
        val frames = emitted - prev.second
        val jitterMs = (jitterBufferDelaySec - prev.first) / frames * 1000.0
        // The video path is the decode-time average plus the per-frame jitter delay for the
        // interval; no update runs from here.
        videoPathMs = decodeMs + jitterMs
    }

    private fun update() {
        val a = audioBufferMs ?: return
        val v = videoPathMs ?: return
        val videoTotal = presentBufferMs + v + DISPLAY_MS
        val audioTotal = a + audioOutputMs
        // цель ограничена, шаг к ней — не больше MAX_STEP_MS за обновление
        val desired = (audioTotal - videoTotal).coerceIn(0.0, MAX_EXTRA_MS)
        // E.g. audio 40+100 = 140 ms against video 0+50+20 = 70 ms wants 70 ms extra; starting
        // from 0, extraMs rises by 10 ms per audio update and reaches 70 after seven.
        extraMs += (desired - extraMs).coerceIn(-MAX_STEP_MS, MAX_STEP_MS)
        videoExtraNs = (extraMs * 1_000_000).toLong()
        Log.d(TAG, "звук %.0f+%.0f мс, видео %.0f мс, придержка видео %.0f мс".format(a, audioOutputMs, videoTotal, extraMs))
    }

    fun reset() {
        lastAudio = null
        lastVideo = null
        audioBufferMs = null
        videoPathMs = null
        // extraMs и videoExtraNs сохраняются: накопленный сдвиг не сбрасывается
    }
}
