package pro.zalvidor.screencast.tv.android

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import pro.zalvidor.screencast.tv.core.IceConfig
import pro.zalvidor.screencast.tv.core.RawStats

private const val TAG = "ScreenCastPeer"

const val AUDIO_JITTER_MAX_PACKETS = 50

const val CINEMA_AUDIO_JITTER_MAX_PACKETS = 250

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
    Log.d("ScreenCastStats", keys.mapNotNull { k -> m[k]?.let { "$k=$it" } }.joinToString(" "))
}

/** Parse a [RTCStatsReport] into the shared `:core` [RawStats]; null when there is no inbound video. */
fun readStats(report: RTCStatsReport): RawStats? {
    // Stays null unless the report has an inbound video stream; audio-only reports then yield no
    // RawStats.
    var inbound: Map<String, Any?>? = null
    // Stays 0 when no candidate pair has succeeded or none reports a round-trip time.
    var rttMs = 0.0
    var selectedLocalId: String? = null
    val localCandidates = HashMap<String, String>()
    // Report time by default, replaced by the video stream's own timestamp when one is found.
    var timestampMs = report.timestampUs / 1000.0
    for (s in report.statsMap.values) {
        when (s.type) {
            "inbound-rtp" -> {
                // Audio counters are only logged and passed to AvSync; they never reach RawStats.
                if (s.members["kind"] == "audio") {
                    // Audio jitter-buffer measures feed A/V sync and the audio log line.
                    val m = s.members
                    val jb = num(m["jitterBufferDelay"]); val be = num(m["jitterBufferEmittedCount"])
                    if (jb != null && be != null) AvSync.onAudioStats(jb, be)
                    Log.d("ScreenCastAudio", listOf(
                        "packetsReceived", "packetsLost", "totalSamplesReceived", "concealedSamples",
                        "totalAudioEnergy", "audioLevel", "jitterBufferDelay", "jitterBufferEmittedCount",
                        "estimatedPlayoutTimestamp", "jitterBufferTargetDelay", "jitterBufferMinimumDelay",
                        "jitter", "insertedSamplesForDeceleration", "removedSamplesForAcceleration",
                    ).mapNotNull { k -> m[k]?.let { "$k=$it" } }.joinToString(" "))
                }
                // When several inbound video streams exist, the last one visited wins.
                if (s.members["kind"] == "video") {
                    inbound = s.members
                    timestampMs = s.timestampUs / 1000.0
                }
            }
            "local-candidate" -> (s.members["candidateType"] as? String)?.let {
                // Candidate types are collected first because the succeeded pair may be visited
                // before its local candidate.
                localCandidates[s.id] = it
            }
            "candidate-pair" -> {
                val state = s.members["state"] as? String
                val rtt = num(s.members["currentRoundTripTime"])
                // Only succeeded pairs count; a later succeeded pair overwrites the RTT and
                // selected candidate of an earlier one.
                if (state == "succeeded") {
                    // The stats value is in seconds, so 0.045 becomes 45.0 ms.
                    if (rtt != null) rttMs = rtt * 1000.0
                    // A pair without a localCandidateId keeps the id picked up earlier.
                    selectedLocalId = s.members["localCandidateId"] as? String ?: selectedLocalId
                }
            }
            else -> Unit
        }
    }
    val m = inbound ?: return null
    logVideoCounters(m)
    // Video jitter-buffer and decode-time counters feed A/V sync.
    val vjb = num(m["jitterBufferDelay"]); val vbe = num(m["jitterBufferEmittedCount"]); val vdt = num(m["totalDecodeTime"])
    // All three counters must be present, otherwise AvSync gets no video update for this report.
    if (vjb != null && vbe != null && vdt != null) AvSync.onVideoStats(vjb, vbe, vdt)
    return RawStats(
        rttMs = rttMs,
        bytesReceived = num(m["bytesReceived"])?.toLong() ?: 0L,
        timestampMs = timestampMs,
        packetsLost = num(m["packetsLost"])?.toLong() ?: 0L,
        packetsReceived = num(m["packetsReceived"])?.toLong() ?: 0L,
        decoder = m["decoderImplementation"] as? String ?: "-",
        frameWidth = num(m["frameWidth"])?.toInt(),
        frameHeight = num(m["frameHeight"])?.toInt(),
        framesPerSecond = num(m["framesPerSecond"]) ?: 0.0,
        candidateType = selectedLocalId?.let { localCandidates[it] },
    )
}

/**
 * Stats members arrive as mixed numeric types; anything non-numeric, including null, becomes null.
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
 * Any policy other than exactly "relay", including null, allows all candidate types.
 */
fun relayOnly(ice: IceConfig): Boolean = ice.policy == "relay"
