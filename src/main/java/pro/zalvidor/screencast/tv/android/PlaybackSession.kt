/*
 * Wraps one platform MediaSession so the system sees the mirror as playing media and can end it.
 * playing() activates the session and advertises stop and pause. stopped() publishes a stopped
 * state and then deactivates. release() frees the session for good. Any stop or pause from the
 * system goes to the onStop callback.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState

/**
 * Owns the MediaSession lifecycle: active while the stream is playing, STATE_STOPPED on stop,
 * released on [release].
 */
class PlaybackSession(context: Context, private val onStop: () -> Unit) {
    private val session = MediaSession(context, "ScreenCast")

    init {
        session.setCallback(object : MediaSession.Callback() {
            // Both stop and pause end the mirror.
            override fun onStop() = this@PlaybackSession.onStop()
            override fun onPause() = this@PlaybackSession.onStop()
        })
    }

    fun setTitle(title: String, subtitle: String) {
        session.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle)
                .build(),
        )
    }

    /** While the stream is showing. */
    fun playing() {
        // The session is activated before the playing state is set, with an unknown position and
        // speed 1, since a live mirror has no seekable position.
        session.isActive = true
        session.setPlaybackState(
            PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(PlaybackState.ACTION_STOP or PlaybackState.ACTION_PAUSE)
                .build(),
        )
    }

    /** On stop / disconnect. */
    fun stopped() {
        session.setPlaybackState(
            PlaybackState.Builder()
                .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                .setActions(PlaybackState.ACTION_PLAY)
                .build(),
        )
        // The session is deactivated only after the stopped state, which offers just PLAY, has
        // been set.
        session.isActive = false
    }

    fun release() {
        // After release the session cannot be reused, so this must be the last call on the
        // instance.
        session.isActive = false
        session.release()
    }
}
