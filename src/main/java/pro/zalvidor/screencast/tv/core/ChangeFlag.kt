/*
 * Holds a boolean readable across threads and calls onChange with the new value only when set
 * actually changes it.
 */
package pro.zalvidor.screencast.tv.core

class ChangeFlag(initial: Boolean = false) {
    @Volatile private var current = initial

    @Volatile
    var onChange: ((Boolean) -> Unit)? = null

    val value: Boolean get() = current

    fun set(next: Boolean) {
        val changed = synchronized(this) {
            if (current == next) return@synchronized false
            current = next
            true
        }
        // The callback runs outside the lock, so a slow listener does not hold up other callers of
        // set.
        if (changed) onChange?.invoke(next)
    }
}
