/*
 * Connects this receiver to a remote sender over libwebrtc as the answering side, and turns the
 * library's stats reports into the shared RawStats shape. acceptOffer builds a PeerConnection
 * whose audio jitter buffer is sized from the offer text. It then chains setRemoteDescription,
 * createAnswer and setLocalDescription, and reports the answer SDP only after the last one
 * succeeds. The observer posts each callback it acts on to the main thread, where it stores the
 * incoming video track and data channel that sendControlText and close later read. close detaches
 * the renderer, drops the channel and disposes the connection, after which addIceCandidate and
 * collectStats find no connection.
 */
package pro.zalvidor.screencast.tv.android

import android.util.Log
import java.nio.ByteBuffer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import pro.zalvidor.screencast.tv.core.IceConfig
import pro.zalvidor.screencast.tv.core.PeerEvents
import pro.zalvidor.screencast.tv.core.PeerSession
import pro.zalvidor.screencast.tv.core.RawStats

private const val TAG = "ScreenCastPeer"

/**
 * Default cap, in packets, on libwebrtc's audio jitter buffer; acceptOffer uses it when the offer
 * is not a cinema offer.
 */
const val AUDIO_JITTER_MAX_PACKETS = 50

/**
 * Five times the default cap, applied when isCinemaOffer matches the offer, so audio can be
 * buffered deeper.
 */
const val CINEMA_AUDIO_JITTER_MAX_PACKETS = 250

/**
 * isCinemaOffer matches this URI as a substring of an extmap line, so the offer must carry it
 * exactly as written here.
 */
const val PLAYOUT_DELAY_URI = "http://www.webrtc.org/experiments/rtp-hdrext/playout-delay"

/**
 * Detect a cinema-mode offer by its SDP: it carries an `a=extmap:` line for the playout-delay RTP
 * header extension. Pure string scan, no WebRTC dependency.
 */
fun isCinemaOffer(sdp: String): Boolean =
    sdp.lineSequence().any { it.startsWith("a=extmap:") && PLAYOUT_DELAY_URI in it }

/** Emit the video counters on one log line. */
private fun logVideoCounters(m: Map<String, Any?>) {
    val keys = listOf(
        "framesReceived", "framesDecoded", "keyFramesDecoded", "framesDropped", "framesRendered",
        "framesAssembledFromMultiplePackets", "packetsReceived", "packetsLost", "nackCount", "pliCount",
        "firCount", "freezeCount", "jitterBufferEmittedCount", "totalDecodeTime", "decoderImplementation",
        "estimatedPlayoutTimestamp", "jitter",
    )
    // Only keys with non-null values are printed, so a report missing a counter gives a shorter
    // line rather than "null" entries.
    Log.d("ScreenCastStats", keys.mapNotNull { k -> m[k]?.let { "$k=$it" } }.joinToString(" "))
}

/** Parse a [RTCStatsReport] into the shared `:core` [RawStats]; null when there is no inbound video. */
fun readStats(report: RTCStatsReport): RawStats? {
    // Holds the members of the video inbound-rtp entry; if a report has several, the last one
    // iterated wins.
    var inbound: Map<String, Any?>? = null
    // Stays 0 unless a succeeded candidate pair reports a round-trip time.
    var rttMs = 0.0
    var selectedLocalId: String? = null
    val localCandidates = HashMap<String, String>()
    // Starts as the report's own timestamp, converted from microseconds to milliseconds (1_500_000
    // µs becomes 1500.0 ms), and is replaced by the video entry's timestamp when one is found.
    var timestampMs = report.timestampUs / 1000.0
    for (s in report.statsMap.values) {
        when (s.type) {
            "inbound-rtp" -> {
                if (s.members["kind"] == "audio") {
                    // Audio jitter-buffer measures feed A/V sync and the audio log line.
                    val m = s.members
                    // Both counters must be numbers for AvSync to get a sample; if one is missing
                    // the update is skipped, but the log line still prints.
                    val jb = num(m["jitterBufferDelay"]); val be = num(m["jitterBufferEmittedCount"])
                    if (jb != null && be != null) AvSync.onAudioStats(jb, be)
                    Log.d("ScreenCastAudio", listOf(
                        "packetsReceived", "packetsLost", "totalSamplesReceived", "concealedSamples",
                        "totalAudioEnergy", "audioLevel", "jitterBufferDelay", "jitterBufferEmittedCount",
                        "estimatedPlayoutTimestamp", "jitterBufferTargetDelay", "jitterBufferMinimumDelay",
                        "jitter", "insertedSamplesForDeceleration", "removedSamplesForAcceleration",
                    ).mapNotNull { k -> m[k]?.let { "$k=$it" } }.joinToString(" "))
                }
                if (s.members["kind"] == "video") {
                    inbound = s.members
                    timestampMs = s.timestampUs / 1000.0
                }
            }
            "local-candidate" -> (s.members["candidateType"] as? String)?.let {
                // Maps each candidate's stats id to its type, so the selected pair's local id can
                // be resolved after the loop whatever order the entries come in.
                localCandidates[s.id] = it
            }
            "candidate-pair" -> {
                val state = s.members["state"] as? String
                val rtt = num(s.members["currentRoundTripTime"])
                if (state == "succeeded") {
                    // Converts seconds to milliseconds: 0.042 s becomes 42.0 ms.
                    if (rtt != null) rttMs = rtt * 1000.0
                    // Keeps the earlier id when this pair lacks one; with several succeeded pairs,
                    // the last one iterated sets both the RTT and the id.
                    selectedLocalId = s.members["localCandidateId"] as? String ?: selectedLocalId
                }
            }
            else -> Unit
        }
    }
    // Without a video inbound entry the function returns null; the audio logging and AvSync audio
    // update above have already run, but no video log or video update happens.
    val m = inbound ?: return null
    logVideoCounters(m)
    // Video jitter-buffer and decode-time counters feed A/V sync.
    val vjb = num(m["jitterBufferDelay"]); val vbe = num(m["jitterBufferEmittedCount"]); val vdt = num(m["totalDecodeTime"])
    // AvSync gets a video sample only when all three counters are numbers.
    if (vjb != null && vbe != null && vdt != null) AvSync.onVideoStats(vjb, vbe, vdt)
    // Missing numeric counters default to 0, the decoder to "-" and the frame size to null;
    // candidateType stays null when no succeeded pair named a known local candidate.
    return RawStats(
        rttMs = rttMs,
        bytesReceived = num(m["bytesReceived"])?.toLong() ?: 0L,
        timestampMs = timestampMs,
        packetsLost = num(m["packetsLost"])?.toLong() ?: 0L,
        packetsReceived = num(m["packetsReceived"])?.toLong() ?: 0L,
        decoder = m["decoderImplementation"] as? String ?: "-",
        frameWidth = num(m["frameWidth"])?.toInt(),
        frameHeight = num(m["frameHeight"])?.toInt(),
        fps = num(m["framesPerSecond"]) ?: 0.0,
        candidateType = selectedLocalId?.let { localCandidates[it] },
    )
}

/**
 * Accepts any boxed Number from the stats map and widens it to Double; strings and nulls give
 * null.
 */
private fun num(v: Any?): Double? = (v as? Number)?.toDouble()

/** Map the shared `:core` [IceConfig] to libwebrtc ICE servers, skipping entries without URLs. */
fun toIceServers(ice: IceConfig): List<PeerConnection.IceServer> =
    ice.servers.mapNotNull { s ->
        if (s.urls.isEmpty()) null else
            PeerConnection.IceServer.builder(s.urls)
                .setUsername(s.username ?: "")
                .setPassword(s.credential ?: "")
                .createIceServer()
    }

/**
 * Only the exact string "relay" turns on relay-only transport; any other policy leaves libwebrtc's
 * default.
 */
fun relayOnly(ice: IceConfig): Boolean = ice.policy == "relay"

/**
 * The libwebrtc [PeerSession]: answers the PC's offer, draws the inbound video with [renderer] and
 * carries control text on the PC's data channel. libwebrtc calls back on its own threads; every
 * event reaches the core on the main thread through [scheduler].
 */
class WebRtcPeer(
    private val engine: WebRtcEngine,
    private val renderer: SurfaceViewRenderer,
    private val events: PeerEvents,
    private val scheduler: MainScheduler,
    private val iceServers: List<PeerConnection.IceServer>,
    private val relayOnly: Boolean,
) : PeerSession {
    /**
     * Set by acceptOffer and cleared by close; onTrack checks it so a renderer is not attached
     * after close.
     */
    private var pc: PeerConnection? = null
    private var channel: DataChannel? = null
    private var video: VideoTrack? = null

    override fun acceptOffer(sdp: String, onResult: (Result<String>) -> Unit) {
        // Every outcome of acceptOffer, success or failure, goes through this, so onResult always
        // runs on the main thread.
        val done = { r: Result<String> -> scheduler.post { onResult(r) } }
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            if (relayOnly) iceTransportsType = PeerConnection.IceTransportsType.RELAY
            // The cap is chosen from the raw offer text before the connection exists, because it
            // is part of the creation config.
            audioJitterBufferMaxPackets =
                if (isCinemaOffer(sdp)) CINEMA_AUDIO_JITTER_MAX_PACKETS else AUDIO_JITTER_MAX_PACKETS
        }
        val conn = engine.factory.createPeerConnection(config, observer)
        if (conn == null) {
            // The callback still fires on failure, so the caller is not left waiting; pc is left
            // unchanged.
            done(Result.failure(IllegalStateException("PeerConnection не создан")))
            return
        }
        pc = conn
        // Given a step name, this returns an error handler, so a failure reads as "createAnswer:
        // <library message>".
        val fail = { what: String -> { error: String? -> done(Result.failure(IllegalStateException("$what: $error"))) } }
        // The steps are nested so each one starts only after the previous one succeeds: set the
        // offer, create an answer with empty constraints, set it locally, and only then report the
        // answer SDP. The first step that fails ends the chain with its named error.
        conn.setRemoteDescription(sdpObserver(onSet = {
            conn.createAnswer(sdpObserver(onCreate = { answer ->
                conn.setLocalDescription(sdpObserver(onSet = {
                    done(Result.success(answer.description))
                }, onFailure = fail("setLocalDescription")), answer)
            }, onFailure = fail("createAnswer")), MediaConstraints())
        }, onFailure = fail("setRemoteDescription")), SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    override fun addIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int) {
        // Candidates that arrive before acceptOffer has stored a connection, or after close, are
        // dropped silently.
        val conn = pc ?: return
        // libwebrtc answers a candidate it cannot place with false; Receiver retries on an exception.
        check(conn.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))) { "кандидат отклонён: $candidate" }
    }

    override fun sendControlText(text: String): Boolean {
        val dc = channel ?: return false
        // Returns false rather than queueing while the channel is not open.
        if (dc.state() != DataChannel.State.OPEN) return false
        // Sent as a text (non-binary) message, which matches onMessage ignoring binary frames.
        return dc.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))
    }

    override fun collectStats(onResult: (RawStats?) -> Unit) {
        // With no connection, the callback runs at once on the caller's thread with null, not
        // through the scheduler.
        val conn = pc ?: return onResult(null)
        // readStats runs on the main thread, so its AvSync updates and logging happen there too.
        conn.getStats { report -> scheduler.post { onResult(readStats(report)) } }
    }

    override fun close() {
        // The renderer is detached from the track before the connection is disposed.
        video?.removeSink(renderer)
        video = null
        channel?.unregisterObserver()
        channel = null
        pc?.dispose()
        pc = null
        // Resets AvSync, which readStats fed during this session.
        AvSync.reset()
    }

    private val observer = object : PeerConnection.Observer {
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            // The state name is lowercased, so CONNECTED becomes "connected".
            scheduler.post { events.onConnectionState(newState.name.lowercase()) }
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            scheduler.post { events.onLocalCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex) }
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                // Candidate fields set to null tell the core that gathering has finished.
                scheduler.post { events.onLocalCandidate(null, null, null) }
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // A transceiver with no receiver track is ignored; the kind is read on the library
            // thread before posting.
            val track = transceiver.receiver.track() ?: return
            val kind = track.kind()
            scheduler.post {
                // Only video goes to the renderer, and only while pc is set, so a track delivered
                // after close is not attached; events.onTrack fires for every kind either way.
                if (track is VideoTrack && pc != null) {
                    video = track
                    track.addSink(renderer)
                }
                events.onTrack(kind)
            }
        }

        override fun onDataChannel(dataChannel: DataChannel) {
            scheduler.post {
                // Replaces any earlier channel; only the latest one is used by sendControlText and
                // unregistered in close.
                channel = dataChannel
                dataChannel.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previousAmount: Long) = Unit
                    override fun onStateChange() = Unit
                    override fun onMessage(buffer: DataChannel.Buffer) {
                        // Binary messages are dropped; only text frames reach the core.
                        if (buffer.binary) return
                        // The bytes are copied on the library thread before posting, so the posted
                        // work holds its own String.
                        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                        val text = String(bytes, Charsets.UTF_8)
                        scheduler.post { events.onControlText(text) }
                    }
                })
            }
        }

        // The observer's remaining callbacks do nothing.
        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onRenegotiationNeeded() = Unit
    }
}

/** An [SdpObserver] that hands each outcome to one of the given callbacks. */
private fun sdpObserver(
    onCreate: (SessionDescription) -> Unit = {},
    onSet: () -> Unit = {},
    onFailure: (String?) -> Unit,
): SdpObserver = object : SdpObserver {
    // onCreate and onSet default to no-ops, so a success callback a step does not expect does
    // nothing; both failure kinds go to onFailure.
    override fun onCreateSuccess(sdp: SessionDescription) = onCreate(sdp)
    override fun onSetSuccess() = onSet()
    override fun onCreateFailure(error: String?) = onFailure(error)
    override fun onSetFailure(error: String?) = onFailure(error)
}
