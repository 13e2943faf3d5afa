/*
 * Helpers shared by the Robolectric app tests. They let a test start a real PcRelay on a free
 * local port, connect a WebSocket client that registers as the PC in a room, and block until the
 * app under test reacts. Every wait goes through until, which advances the main looper in step
 * with wall-clock time, so both socket threads and posted Android callbacks make progress.
 * PcClient keeps every decoded message, and count/await query that record by body type. field
 * reads private members of the app's objects by reflection. OFFER and addHardwareAvcDecoder supply
 * a fixed SDP offer and a fake hardware H.264 decoder.
 */
package pro.zalvidor.screencast.tv.android

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import pro.zalvidor.screencast.protocol.Body
import pro.zalvidor.screencast.protocol.Message
import pro.zalvidor.screencast.protocol.Protocol
import pro.zalvidor.screencast.protocol.RegisterPayload
import pro.zalvidor.screencast.protocol.Role
import pro.zalvidor.screencast.relay.PcRelay

/** Runs the main looper in step with real time until [done] holds. */
fun until(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is checked before the first pass, so one that already holds returns at once.
    // Each pass sleeps 10 ms so relay and client threads can run, then idles the looper 10 ms so
    // timers and posts due in that span fire.
    while (!done()) {
        // check throws IllegalStateException with the description, so the test fails instead of
        // hanging.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/**
 * Binding port 0 lets the OS choose a free port. use closes the socket again, so the port is left
 * free for the caller to bind.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

fun startRelay(port: Int = freePort()): PcRelay = PcRelay(port).apply {
    // Address reuse lets the lost-link test start a new relay on the same port soon after stopping
    // the old one.
    isReuseAddr = true
    start()
    // start() returns before the server listens. Polling with a plain TCP connect waits until the
    // port actually accepts connections.
    until("relay on $port") { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }
}

/** Plays the PC: registered as role pc in [room] through the relay. */
class PcClient(port: Int, room: String) : WebSocketClient(URI("ws://127.0.0.1:$port/ws")) {
    /**
     * onMessage appends from the client's socket thread while tests read on their own thread; the
     * copy-on-write list lets both happen without locking.
     */
    val received = CopyOnWriteArrayList<Message>()

    init {
        // Waiting for the handshake ensures Register is sent on an open connection.
        connectBlocking()
        // The relay's Registered reply, recorded by onMessage, is what ends the wait below. Until
        // then the client is not yet in the room.
        send(Body.Register(RegisterPayload(Role.PC, "pc-1", "PC", room = room)))
        until("registered") { received.any { it.body is Body.Registered } }
    }

    /**
     * Every outgoing message gets a random id and timestamp 0.
     */
    fun send(body: Body) = send(Protocol.encode(Message(UUID.randomUUID().toString(), 0, body)))

    inline fun <reified T : Body> count(): Int = received.count { it.body is T }

    /**
     * Returns the nth body of type T in arrival order, counting from 1. The reified T makes the
     * type test work at run time.
     */
    inline fun <reified T : Body> await(n: Int = 1): T {
        until("${T::class.simpleName} #$n") { count<T>() >= n }
        return received.map { it.body }.filterIsInstance<T>()[n - 1]
    }

    override fun onOpen(handshake: ServerHandshake) = Unit
    override fun onMessage(message: String) {
        received.add(Protocol.decode(message))
    }
    override fun onClose(code: Int, reason: String, remote: Boolean) = Unit
    override fun onError(ex: Exception) = Unit
}

/**
 * getDeclaredField sees only fields declared on the object's own class, not inherited ones. The
 * cast is unchecked, so a wrong T fails only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * A minimal SDP offer with three bundled sections: sendonly H.264 video at mid 0, sendonly Opus
 * audio at mid 1, and a data channel at mid 2. Tests look for mid 0 in the app's answer.
 */
const val OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1 2\r\n" +
    "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\na=rtpmap:96 H264/90000\r\n" +
    "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n" +
    "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:2\r\na=sctp-port:5000\r\n"

/** Lists a hardware AVC decoder named [name] in Android's MediaCodecList. */
fun addHardwareAvcDecoder(name: String) = ShadowMediaCodecList.addCodec(
    MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(true).setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setProfileLevels(arrayOf()).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
    ).build()
)
