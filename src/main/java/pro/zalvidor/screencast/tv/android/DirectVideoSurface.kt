package pro.zalvidor.screencast.tv.android

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Tracks the [Surface] of a [SurfaceView] for the decoder to render into;
 * null while the surface does not exist.
 */
class DirectVideoSurface(view: SurfaceView) : SurfaceHolder.Callback {

    @Volatile
    var surface: Surface? = null
        private set

    init {
        view.holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // The holder may hand over a new Surface object after a change, so the reference is
        // refreshed.
        surface = holder.surface
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
    }
}
