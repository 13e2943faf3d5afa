/*
 * Callbacks for a socket opening, receiving text, and closing with a code and reason.
 */
package pro.zalvidor.screencast.tv.core

interface SocketListener {
    fun onOpen()
    fun onText(text: String)
    fun onClosed(code: Int, reason: String)
}
