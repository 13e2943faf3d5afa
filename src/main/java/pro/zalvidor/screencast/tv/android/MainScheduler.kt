/*
 * Runs the core's scheduled tasks on the main looper through one Handler, using wall-clock time;
 * the Runnable returned by postDelayed is the handle that cancel later removes.
 */
package pro.zalvidor.screencast.tv.android

import android.os.Handler
import android.os.Looper

import pro.zalvidor.screencast.tv.core.Scheduler

/**
 * Планировщик на главном потоке: время — System.currentTimeMillis() (wall time).
 */
class MainScheduler(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : Scheduler {

    override fun now(): Long = System.currentTimeMillis()

    override fun postDelayed(delayMs: Long, task: () -> Unit): Any {
        val runnable = Runnable { task() }
        handler.postDelayed(runnable, delayMs)
        return runnable
    }

    override fun cancel(handle: Any) {
        // Handles that are not Runnables are ignored, so cancel does nothing for them.
        if (handle is Runnable) handler.removeCallbacks(handle)
    }

    fun post(task: () -> Unit) {
        handler.post { task() }
    }
}
