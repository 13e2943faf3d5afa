package pro.zalvidor.screencast.tv.core

import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Pairing PIN lifecycle: 6-digit decimal, two-minute TTL, regenerated
 * automatically on expiry. Fully time-driven through {@code tick(now)};
 * randomness is injectable.
 */
class PairingCode(
    private val random: Random = SecureRandom().asKotlinRandom(),
    private val ttlMs: Long = PIN_TTL_MS,
) {
    private var pin: String = ""

    private var expiresAt: Long = 0

    /** Current PIN, or the empty string before the first tick. */
    fun pin(): String = pin

    /** Epoch millis of expiry, 0 before the first tick. */
    fun expiresAt(): Long = expiresAt

    /** Whole seconds until expiry, clamped at zero. */
    fun secondsLeft(now: Long): Int = maxOf(0, ((expiresAt - now) / 1000).toInt())

    /** Generates a fresh PIN and restarts the TTL. Returns the new PIN. */
    fun regenerate(now: Long): String {
        val builder = StringBuilder(PIN_LENGTH)
        // Each digit is drawn independently from 0 to 9, so leading zeros are allowed and the PIN
        // must stay a string.
        repeat(PIN_LENGTH) { builder.append(random.nextInt(10)) }
        pin = builder.toString()
        expiresAt = now + ttlMs
        return pin
    }

    /**
     * Regenerates when there is no PIN yet or the current one has expired.
     * Returns true when a new PIN was generated.
     */
    fun tick(now: Long): Boolean {
        // The empty check forces a PIN on the first tick even when now is below the initial
        // expiresAt of 0.
        if (pin.isNotEmpty() && now < expiresAt) return false
        regenerate(now)
        return true
    }

    /** Whether {@code candidate} is the live, unexpired PIN. */
    fun matches(candidate: String, now: Long): Boolean {
        // Expiry is exclusive: at exactly expiresAt the PIN no longer matches, matching tick's
        // regenerate condition.
        if (pin.isEmpty() || now >= expiresAt) return false
        if (candidate.length != pin.length) return false
        var diff = 0
        // Every character is compared without an early exit, so timing does not reveal how many
        // leading digits were right.
        for (i in pin.indices) diff = diff or (pin[i].code xor candidate[i].code)
        return diff == 0
    }
}
