/*
 * Enumerates the seven states a receiver session can be in.
 */
package pro.zalvidor.screencast.tv.core

/** Receiver session state. */
enum class ReceiverState {
    IDLE, CONNECTING, REGISTERED, NEGOTIATING, STREAMING, RECONNECTING, STOPPED,
}
