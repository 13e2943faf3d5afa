/*
 * Opens a socket for a URL and hands its events to the given listener.
 */
package pro.zalvidor.screencast.tv.core

interface SocketFactory {
    fun open(url: String, listener: SocketListener): SignalingSocket
}
