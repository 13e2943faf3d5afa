/*
 * Sends text over a connection or closes it with a code and reason.
 */
package pro.zalvidor.screencast.tv.core

interface SignalingSocket {
    fun send(text: String)
    fun close(code: Int, reason: String)
}
