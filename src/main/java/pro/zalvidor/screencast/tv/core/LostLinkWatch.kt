package pro.zalvidor.screencast.tv.core

/**
 * "Lost the PC" debounce. RECONNECTING arms a grace timer (5 s by default); it firing
 * calls [onLost]. CONNECTING/REGISTERED/NEGOTIATING leave a pending timer running;
 * any other state cancels it.
 */
class LostLinkWatch(
    private val scheduler: Scheduler,
    private val graceMs: Long = 5_000L,
    private val onLost: () -> Unit,
) {
    /**
     * Scheduler handle of the armed grace timer; null means no timer is pending.
     */
    private var pending: Any? = null

    fun onState(state: ReceiverState) {
        when (state) {
            ReceiverState.RECONNECTING -> {
                // Repeated RECONNECTING states must not restart the grace period, or a flapping
                // link would never be reported lost.
                if (pending == null) {
                    pending = scheduler.postDelayed(graceMs) {
                        // Cleared before onLost so a callback that reports RECONNECTING again can
                        // arm a new timer.
                        pending = null
                        onLost()
                    }
                }
            }
            ReceiverState.CONNECTING, ReceiverState.REGISTERED, ReceiverState.NEGOTIATING -> {
                // Reconnect attempts keep the pending timer armed.
            }
            else -> cancel()
        }
    }

    fun cancel() {
        val handle = pending
        if (handle != null) scheduler.cancel(handle)
        pending = null
    }
}
