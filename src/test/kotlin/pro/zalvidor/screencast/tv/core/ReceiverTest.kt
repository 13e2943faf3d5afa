/*
 * Runs a Receiver against in-memory fakes: a socket factory that decodes and records each body
 * sent, a peer factory whose answer, candidate handling, control channel and stats are set through
 * fields, and ManualScheduler for time. Each test builds the Receiver with receiver(), which also
 * starts it. It then plays the PC by passing text to the captured listener and peer events to the
 * captured events, and checks sent and received. listener and events exist only once the Receiver
 * has opened a socket or created a peer.
 */
package pro.zalvidor.screencast.tv.core

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.zalvidor.screencast.protocol.AudioCodec
import pro.zalvidor.screencast.protocol.Body
import pro.zalvidor.screencast.protocol.Capabilities
import pro.zalvidor.screencast.protocol.ControlCap
import pro.zalvidor.screencast.protocol.ControlCmd
import pro.zalvidor.screencast.protocol.ControlPayload
import pro.zalvidor.screencast.protocol.ControlStatus
import pro.zalvidor.screencast.protocol.IceCandidatePayload
import pro.zalvidor.screencast.protocol.Message
import pro.zalvidor.screencast.protocol.OfferPayload
import pro.zalvidor.screencast.protocol.Protocol
import pro.zalvidor.screencast.protocol.Transport
import pro.zalvidor.screencast.protocol.VideoCodec

/** A scheduler whose time moves only when a test advances it. */
class ManualScheduler : Scheduler {
    private var time = 0L
    /**
     * Each entry is a due time and its task; postDelayed returns the entry itself as the handle,
     * so cancel removes it by equality.
     */
    private val tasks = mutableListOf<Pair<Long, () -> Unit>>()
    override fun now() = time
    override fun postDelayed(delayMs: Long, task: () -> Unit): Any = (time + delayMs to task).also { tasks += it }
    override fun cancel(handle: Any) {
        tasks.remove(handle)
    }

    /**
     * Runs, one at a time, the earliest task due at or before now + ms, setting the clock to its
     * due time first, so a task posted from inside the window also runs. From 0, advance(1_000)
     * with tasks due at 500 and 1_500 runs the first at 500 and ends at 1_000.
     */
    fun advance(ms: Long) {
        val end = time + ms
        while (true) {
            val next = tasks.filter { it.first <= end }.minByOrNull { it.first } ?: break
            tasks.remove(next)
            time = next.first
            next.second()
        }
        time = end
    }
}

class ReceiverTest {
    private val scheduler = ManualScheduler()
    private val sent = mutableListOf<Body>()
    /**
     * Recorded before the refusal check, so refused attempts are listed too.
     */
    private val opens = mutableListOf<Long>()
    private var refuse = false
    private lateinit var listener: SocketListener
    private val sockets = object : SocketFactory {
        override fun open(url: String, listener: SocketListener): SignalingSocket {
            opens += scheduler.now()
            if (refuse) throw IOException("refused")
            this@ReceiverTest.listener = listener
            return object : SignalingSocket {
                override fun send(text: String) {
                    sent += Protocol.decode(text).body
                }
                override fun close(code: Int, reason: String) = Unit
            }
        }
    }
    private val channel = mutableListOf<String>()
    private var channelOpen = false
    private var stats: RawStats? = null
    private val candidates = mutableListOf<String?>()
    private var offerResult: Result<String> = Result.success("answer-sdp")
    private lateinit var events: PeerEvents
    private val peers = object : PeerFactory {
        override fun create(events: PeerEvents, ice: IceConfig): PeerSession {
            this@ReceiverTest.events = events
            return object : PeerSession {
                override fun acceptOffer(sdp: String, onResult: (Result<String>) -> Unit) = onResult(offerResult)
                override fun addIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
                    candidates += sdpMid
                    // Each mid is recorded before a non-null one throws, so candidates lists, in
                    // order, every mid the Receiver tried.
                    if (sdpMid != null) throw IllegalStateException("no such mid")
                }
                /**
                 * Reports whether the channel is open and keeps the text only then.
                 */
                override fun sendControlText(text: String) = channelOpen.also { if (it) channel += text }
                override fun collectStats(onResult: (RawStats?) -> Unit) = onResult(stats)
                override fun close() = Unit
            }
        }
    }
    private val received = mutableListOf<ReceiverEvent>()
    /**
     * A var, so a test can set it to null before building another Receiver; a fail argument makes
     * it throw a 600-character message.
     */
    private var handler: ControlHandler? = object : ControlHandler {
        override fun handle(cmd: ControlCmd, args: Map<String, String>): ControlStatus =
            if (args["fail"] != null) throw IllegalStateException("x".repeat(600)) else ControlStatus.OK
    }
    private val caps = Capabilities(listOf(Transport.WEBRTC), listOf(VideoCodec.H264), listOf(AudioCodec.OPUS), listOf(ControlCap.VOLUME))

    private fun receiver() = Receiver(
        ReceiverOptions("ws://pc:8443/ws", "123456", "TV", "0.1.0", "Android", caps),
        sockets, peers, scheduler, handler,
    ) { received += it }.also { it.start() }

    private fun deliver(body: Body) = listener.onText(Protocol.encode(Message("m", 0, body)))

    /**
     * Opens the socket and delivers an offer, which the default offerResult accepts, leaving a
     * session ready for control and stats.
     */
    private fun streaming(): Receiver = receiver().also {
        listener.onOpen()
        deliver(Body.Offer(OfferPayload("offer")))
    }

    @Test
    fun requestKeyframeSendsIdrControl() {
        val r = receiver()
        listener.onOpen()
        r.requestKeyframe()
        assertEquals(ControlCmd.IDR, (sent.last() as Body.Control).payload.cmd)
    }

    @Test
    fun reconnectDelaysDoubleUpToTheCapAndRestartAfterAnOpen() {
        refuse = true
        receiver()
        scheduler.advance(10_000)
        // The gaps 500, 1_000, 2_000, 3_000, 3_000 show the delay doubling until 3_000 and then
        // staying there.
        assertEquals(listOf(0L, 500L, 1_500L, 3_500L, 6_500L, 9_500L), opens)
        refuse = false
        // The retry due at 12_500 now succeeds; closing at 13_000 puts the next attempt at 13_500,
        // 500 ms later, so an open resets the delay.
        scheduler.advance(3_000)
        listener.onOpen()
        listener.onClosed(1006, "gone")
        scheduler.advance(500)
        assertEquals(13_500L, opens.last())
        assertTrue(received.contains(ReceiverEvent.State(ReceiverState.RECONNECTING, "через 500 мс")))
    }

    @Test
    fun controlAcksFollowCapabilityHandlerAndChannel() {
        streaming()
        fun control(cmd: ControlCmd, id: String, vararg args: Pair<String, String>) = deliver(Body.Control(ControlPayload(cmd, id,
            kotlinx.serialization.json.JsonObject(args.associate { it.first to kotlinx.serialization.json.JsonPrimitive(it.second) }))))
        // VOLUME_UP is in caps and gets OK, and MUTE is not and gets UNSUPPORTED. IDR, left out of
        // caps, gets ERROR rather than UNSUPPORTED.
        control(ControlCmd.VOLUME_UP, "ok")
        control(ControlCmd.MUTE, "nocap")
        control(ControlCmd.IDR, "fail", "fail" to "1")
        val acks = sent.filterIsInstance<Body.ControlAck>().map { it.payload }
        assertEquals(listOf(ControlStatus.OK, ControlStatus.UNSUPPORTED, ControlStatus.ERROR), acks.map { it.status })
        // The 600-character message comes back cut to 512.
        assertEquals(512, acks.last().error!!.length)
        channelOpen = true
        events.onControlText(Protocol.encode(Message("c", 0, Body.Control(ControlPayload(ControlCmd.VOLUME_DOWN, "dc")))))
        assertEquals("dc", (Protocol.decode(channel.single()).body as Body.ControlAck).payload.requestId)
        handler = null
        // handler is read when receiver() runs, so this Receiver has none and refuses even a
        // listed command.
        receiver().also { listener.onOpen() }
        deliver(Body.Control(ControlPayload(ControlCmd.VOLUME_UP, "nohandler")))
        assertEquals(ControlStatus.UNSUPPORTED, sent.filterIsInstance<Body.ControlAck>().last().payload.status)
    }

    @Test
    fun statsGiveBitrateAndLossFromCounterDeltas() {
        val r = streaming()
        // 1_000.0 matches 250_000 × 8 / 2_000, and 1.0 matches 3 lost of 3 + 297 as a percent.
        stats = RawStats(45.0, 250_000, 2_000.0, 3, 297, "dec", 1920, 1080, 59.0, "srflx")
        scheduler.advance(1_000)
        assertEquals(ReceiverStats(45.0, 1_000.0, 1.0, 59.0, "dec", 1920, 1080, "srflx"), r.stats())
        // Counters below the previous sample give 0.0, not negative values; the missing size and
        // candidate type keep 1920 × 1080 and srflx.
        stats = RawStats(40.0, 100_000, 3_000.0, 0, 100, "dec", null, null, 60.0)
        scheduler.advance(1_000)
        assertEquals(ReceiverStats(40.0, 0.0, 0.0, 60.0, "dec", 1920, 1080, "srflx"), r.stats())
        stats = null
        scheduler.advance(1_000)
        assertEquals(3, sent.count { it is Body.Stats })
    }

    @Test
    fun failedOfferStopsTheSessionAndRemoteCandidateRetriesWithoutMid() {
        streaming()
        deliver(Body.IceCandidate(IceCandidatePayload("candidate:1", "video", 0)))
        deliver(Body.IceCandidate(IceCandidatePayload("")))
        assertEquals(listOf("video", null), candidates)
        // A null local candidate goes out with an empty candidate string.
        events.onLocalCandidate(null, null, null)
        assertEquals("", (sent.last() as Body.IceCandidate).payload.candidate)
        offerResult = Result.failure(IllegalStateException("bad sdp"))
        deliver(Body.Offer(OfferPayload("offer")))
        // A failed answer sends SessionStop with the error text after receiver-error: and reports
        // a Failure event.
        assertEquals("receiver-error: bad sdp", (sent.last() as Body.SessionStop).payload.reason)
        assertEquals(ReceiverEvent.Failure("Не удалось начать показ: bad sdp"), received.last())
    }
}
