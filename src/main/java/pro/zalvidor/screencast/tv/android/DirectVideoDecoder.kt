/*
 * Supplies the decoder factory and the direct H.264 decoder with two things: a map of MediaFormat
 * keys that ask for low latency, and the first regular-list hardware AVC decoder. The decoder
 * applies the keys before it configures the codec. The factory creates a direct decoder only when
 * findAvcDecoder returns non-null.
 */
package pro.zalvidor.screencast.tv.android

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

/**
 * MediaFormat keys that ask the decoder for low latency, including vendor-specific
 * ones chosen by codec name.
 */
fun lowLatencyKeys(codecName: String): Map<String, Int> = buildMap {
    // KEY_LOW_LATENCY exists only from API 30 (R), so older systems get just the priority and
    // vendor keys.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        put(MediaFormat.KEY_LOW_LATENCY, 1)
    }
    put(MediaFormat.KEY_PRIORITY, 0) // 0 = realtime
    // Lowercasing lets the prefixes below match whatever case the codec list reports.
    val name = codecName.lowercase()
    // At most one vendor key is added, and names matching no prefix keep only the generic keys.
    when {
        name.startsWith("omx.realtek") || name.startsWith("c2.rtk") ->
            put("vendor.rtc-ext-dec-low-latency.enable", 1)
        name.startsWith("omx.qcom") || name.startsWith("c2.qti") ->
            put("vendor.qti-ext-dec-low-latency.enable", 1)
        name.startsWith("omx.amlogic") || name.startsWith("c2.amlogic") ->
            put("vendor.low-latency.enable", 1)
    }
}

/** The first hardware AVC decoder, or null. */
fun findAvcDecoder(): MediaCodecInfo? =
    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
        !info.isEncoder
            && info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
            && !info.name.endsWith(".secure") // skip secure variants
            && isHardware(info)
    }

/**
 * isHardwareAccelerated exists only from API 29, so older systems treat every codec outside the
 * omx.google. and c2.android. prefixes as hardware.
 */
private fun isHardware(info: MediaCodecInfo): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        info.isHardwareAccelerated
    } else {
        info.name.lowercase().let { !it.startsWith("omx.google.") && !it.startsWith("c2.android.") }
    }
