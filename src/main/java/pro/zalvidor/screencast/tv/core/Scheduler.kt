/*
 * Abstracts a clock and delayed tasks; the handle postDelayed returns is what cancel takes.
 */
package pro.zalvidor.screencast.tv.core

interface Scheduler {
    fun now(): Long
    fun postDelayed(delayMs: Long, task: () -> Unit): Any
    fun cancel(handle: Any)
}
