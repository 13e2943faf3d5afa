/*
 * Checks the protocol codec both ways. One sample body of every message type goes through
 * Protocol.encode and back through Protocol.decode and must come out equal. A set of malformed
 * envelopes must each be rejected by Protocol.decode with IllegalArgumentException. The single
 * Capabilities value is nested in more than one body, so the same nested structure is serialized
 * in several places.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtocolTest {
    /**
     * This one capabilities value is reused by both the Capabilities and Hello bodies. Its numbers
     * are only sample values, and they must survive the round trip unchanged.
     */
    private val caps = Capabilities(listOf(Transport.WEBRTC), listOf(VideoCodec.H264), listOf(AudioCodec.OPUS), listOf(ControlCap.VOLUME), 1920, 1080, 60)

    @Test
    fun everyMessageTypeSurvivesEncodeThenDecode() {
        // The list holds one body for each message type. Most optional and defaulted fields get
        // explicit values, so the round trip proves they are written and read back, not just
        // defaulted again.
        val bodies = listOf(
            Body.Register(RegisterPayload(Role.TV, "d", "TV", "123456", "t", Platform.ANDROIDTV)),
            Body.Registered(RegisteredPayload("p", "123456", "1", 5)),
            Body.Discover(DiscoverPayload("r", listOf(PeerInfo("p", Role.PC, "PC", Platform.WEBOS)))),
            Body.Capabilities(CapabilitiesPayload(caps)),
            Body.Hello(HelloPayload(Platform.ANDROIDTV, "15", "0.1.0", "TV", caps)),
            Body.PairRequest(PairRequestPayload("123456", PairMethod.QR)),
            Body.PairConfirm(PairConfirmPayload(true, "t", 9, null)),
            Body.SessionStart(SessionStartPayload("s", Transport.ES_STREAM, "r")),
            Body.SessionStop(SessionStopPayload("user")),
            Body.Pause(PausePayload("r")),
            Body.Resume(ResumePayload()),
            Body.IceServers(IceServersPayload(listOf(IceServer(listOf("turn:h"), "u", "c")), 1, IceTransportPolicy.RELAY,
                SfuInfo("u", "r", "t"), EsRelayInfo("h", 1))),
            Body.Offer(OfferPayload("v=0")),
            Body.Answer(AnswerPayload("v=0")),
            Body.IceCandidate(IceCandidatePayload("candidate:1", "0", 0)),
            Body.Control(ControlPayload(ControlCmd.VOLUME_SET, "r", buildJsonObject { put("level", JsonPrimitive(5)) })),
            Body.ControlAck(ControlAckPayload("r", ControlStatus.ERROR, "boom")),
            Body.Stats(StatsPayload(1.0, 2.0, 3.0, 4.0, "d", 5.0, CandidateType.SRFLX)),
            Body.Error(ErrorPayload("c", "m", "x")),
            Body.EsStreamOpen(EsStreamOpenPayload("h", 1, true, VideoFormat(VideoCodec.HEVC, 1, 2, 3), AudioFormat(AudioCodec.PCM, 48000, 2))),
        )
        // Comparing the sorted type names with Protocol.MESSAGE_TYPES fails the test if a message
        // type has no sample here, or if two samples share a type.
        assertEquals(Protocol.MESSAGE_TYPES.sorted(), bodies.map { it.messageType }.sorted())
        for (body in bodies) {
            // The id embeds the type name, so a failing assertion shows which body broke. 42 is a
            // timestamp that must come back unchanged.
            val msg = Message("id-${body.messageType}", 42, body)
            // Any field that encode/decode drops or alters makes the decoded message differ from
            // the one that was encoded.
            assertEquals(msg, Protocol.decode(Protocol.encode(msg)))
        }
        // This hand-written envelope shows that decode accepts ts as a numeric string ("7" becomes
        // 7). It also shows that an empty payload object yields a Pause with its default fields.
        assertEquals(Message("i", 7, Body.Pause(PausePayload())), Protocol.decode("""{"type":"pause","id":"i","ts":"7","payload":{}}"""))
    }

    @Test
    fun badEnvelopesThrowIllegalArgument() {
        // Each input breaks one rule: a non-object, a missing type, a missing id, a fractional ts,
        // a missing payload, an unknown type, an extra payload key, an offer payload without its
        // content, and text that is not JSON. The raw string is passed as the assertion message,
        // so a failure names the input that slipped through.
        listOf(
            """[]""",
            """{"id":"i","ts":1,"payload":{}}""",
            """{"type":"pause","ts":1,"payload":{}}""",
            """{"type":"pause","id":"i","ts":1.5,"payload":{}}""",
            """{"type":"pause","id":"i","ts":1}""",
            """{"type":"nope","id":"i","ts":1,"payload":{}}""",
            """{"type":"pause","id":"i","ts":1,"payload":{"extra":1}}""",
            """{"type":"offer","id":"i","ts":1,"payload":{}}""",
            """not json""",
        ).forEach { raw -> assertThrows(raw, IllegalArgumentException::class.java) { Protocol.decode(raw) } }
    }
}
