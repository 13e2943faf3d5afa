/*
 * Stand-in for the PC's signaling endpoint ws://HOST:PORT/ws, which is another program: a
 * WebSocket relay that answers register and ice-servers and forwards every other message to the
 * other peers of the sender's room. Anyone (a test, a person with a WebSocket client) can then play
 * the PC by registering as role pc in the TV's room.
 */
package pro.zalvidor.screencast.relay

import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import pro.zalvidor.screencast.protocol.Body
import pro.zalvidor.screencast.protocol.ErrorPayload
import pro.zalvidor.screencast.protocol.IceServer
import pro.zalvidor.screencast.protocol.IceServersPayload
import pro.zalvidor.screencast.protocol.Message
import pro.zalvidor.screencast.protocol.Protocol
import pro.zalvidor.screencast.protocol.RegisteredPayload
import pro.zalvidor.screencast.protocol.Role

class PcRelay(port: Int, private val iceServers: List<IceServer> = emptyList()) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    private class Peer(val role: Role, val room: String)

    private val peers = ConcurrentHashMap<WebSocket, Peer>()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor.substringBefore('?') != "/ws") conn.close(1008, "not /ws")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        peers.remove(conn)
    }

    override fun onMessage(conn: WebSocket, text: String) {
        val msg = try {
            Protocol.decode(text)
        } catch (e: IllegalArgumentException) {
            println("relay: unreadable message: ${e.message}")
            return
        }
        val body = msg.body
        val sender = if (body is Body.Register) body.payload.role else peers[conn]?.role
        println("relay: ${sender?.name?.lowercase() ?: "?"} ${body.messageType}")
        when (body) {
            is Body.Register -> {
                val room = body.payload.room ?: ""
                peers[conn] = Peer(body.payload.role, room)
                reply(conn, Body.Registered(RegisteredPayload(peerId = UUID.randomUUID().toString(), room = room)))
            }
            is Body.IceServers -> reply(
                conn,
                if (iceServers.isEmpty()) Body.Error(ErrorPayload("no-ice-servers", "no ICE servers configured", msg.id))
                else Body.IceServers(IceServersPayload(servers = iceServers)),
            )
            else -> {
                val room = peers[conn]?.room ?: return
                peers.forEach { (other, peer) -> if (other != conn && peer.room == room) other.send(text) }
            }
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("relay: $ex")
    }

    override fun onStart() {
        println("relay: listening on ws://127.0.0.1:$port/ws")
    }

    private fun reply(conn: WebSocket, body: Body) {
        conn.send(Protocol.encode(Message(UUID.randomUUID().toString(), System.currentTimeMillis(), body)))
    }
}

/** Arguments: the port (default 8443), then the ICE server URLs to hand out, if any. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8443
    val servers = args.drop(1).map { IceServer(urls = listOf(it)) }
    PcRelay(port, servers).apply { isReuseAddr = true }.run()
}
