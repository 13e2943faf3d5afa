/*
 * Tracks failed invite attempts against caller-supplied timestamps and blocks for a cooldown after
 * too many.
 */
package pro.zalvidor.screencast.tv.core

class InviteGuard(private val limit: Int = 5, private val cooldownMs: Long = 60_000) {
    private var failures = 0
    private var blockedUntil = 0L

    fun blocked(now: Long): Boolean = now < blockedUntil

    fun onFailure(now: Long) {
        failures++
        if (failures >= limit) {
            // With defaults, a fifth failure at 1000 blocks until 61000, then counting restarts.
            blockedUntil = now + cooldownMs
            failures = 0
        }
    }

    fun onSuccess() {
        failures = 0
        blockedUntil = 0L
    }
}
