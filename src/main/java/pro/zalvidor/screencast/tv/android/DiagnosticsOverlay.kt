/*
 * Shows receiver diagnostics in a monospace, white-on-translucent-black text view that starts
 * hidden. toggle switches it between visible and gone. update rewrites the whole text from a
 * ReceiverStats snapshot, a state label and trailing text supplied by the caller.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView
import pro.zalvidor.screencast.tv.core.ReceiverStats

/**
 * Оверлей диагностики приёмника: состояние соединения и статистика потока.
 */
class DiagnosticsOverlay(context: Context) : TextView(context) {
    init {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor("#AA000000"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = Typeface.MONOSPACE
        // Converts 8 dp to pixels, e.g. 16 px at density 2.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        visibility = GONE
    }

    fun toggle() {
        visibility = if (visibility == VISIBLE) GONE else VISIBLE
    }

    fun update(stats: ReceiverStats, state: String, extra: String) {
        text = buildString {
            appendLine("состояние: $state")
            // toInt truncates fractional RTT, bitrate and fps values rather than rounding them.
            appendLine("RTT: ${stats.rttMs.toInt()} мс")
            appendLine("битрейт: ${stats.bitrateKbps.toInt()} кбит/с")
            appendLine("потери: ${"%.2f".format(stats.lossPct)} %")
            appendLine("fps: ${stats.fps.toInt()}")
            // An unknown frame size is shown as 0×0.
            appendLine("кадр: ${stats.width ?: 0}×${stats.height ?: 0}")
            appendLine("декодер: ${stats.decoder}")
            append(extra)
        }
    }
}
