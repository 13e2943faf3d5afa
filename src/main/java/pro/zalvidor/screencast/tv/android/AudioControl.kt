/*
 * Maps control commands to changes of the receiver's system music-stream volume. handle sends each
 * volume or mute command to a private helper that calls AudioManager and reports OK, while
 * setVolume returns ERROR for a bad level and any other command gets UNSUPPORTED. volumePercent
 * reads the same stream back as a percentage.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.media.AudioManager
import android.os.Build
import pro.zalvidor.screencast.protocol.ControlCmd
import pro.zalvidor.screencast.protocol.ControlStatus
import pro.zalvidor.screencast.tv.core.ControlHandler

/** Управление системной громкостью приёмника. */
class AudioControl(context: Context) : ControlHandler {
    private val audio: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    override fun handle(cmd: ControlCmd, args: Map<String, String>): ControlStatus = when (cmd) {
        ControlCmd.VOLUME_SET -> setVolume(args["level"]?.toDoubleOrNull())
        ControlCmd.VOLUME_UP -> adjust(AudioManager.ADJUST_RAISE)
        ControlCmd.VOLUME_DOWN -> adjust(AudioManager.ADJUST_LOWER)
        ControlCmd.MUTE -> mute(true)
        ControlCmd.UNMUTE -> mute(false)
        else -> ControlStatus.UNSUPPORTED
    }

    /** level — 0..100 от диапазона системной громкости потока */
    private fun setVolume(level: Double?): ControlStatus {
        // A missing or non-numeric level argument arrives here as null and is rejected the same
        // way as an out-of-range one.
        if (level == null || level < 0 || level > 100) {
            return ControlStatus.ERROR
        }
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Scales the percentage to the stream's integer steps, e.g. max 15 and level 50 give
        // round(7.5) = 8; coerceIn keeps the result within 0..max.
        val target = Math.round(max * level / 100.0).toInt().coerceIn(0, max)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
        return ControlStatus.OK
    }

    private fun adjust(direction: Int): ControlStatus {
        // Only step changes pass FLAG_SHOW_UI and show the system volume panel; setVolume and mute
        // pass 0 flags.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
        return ControlStatus.OK
    }

    private fun mute(on: Boolean): ControlStatus {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audio.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (on) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                0,
            )
        } else {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, 0)
        }
        return ControlStatus.OK
    }

    /** текущая системная громкость 0..100 */
    fun volumePercent(): Int {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) {
            return 0
        }
        // Integer division truncates, e.g. volume 7 of max 15 gives 46; the check above avoids
        // dividing by a zero maximum.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
    }

    private companion object {
        const val STREAM = AudioManager.STREAM_MUSIC
    }
}
