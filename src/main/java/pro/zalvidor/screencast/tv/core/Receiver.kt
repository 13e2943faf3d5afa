/*
 * Runs the TV side of a screen-cast session. It keeps a signaling socket open, reconnecting with
 * doubling backoff, registers as a TV, and answers each remote offer with a new peer session.
 * Decoded socket messages go through onMessage, and each offer creates a PeerSession whose
 * callbacks send back local candidates, connection states and control-channel commands. Control
 * commands are checked against the declared capabilities, passed to the optional handler, and
 * acknowledged on the channel they arrived on. After an answer is sent, a self-re-arming timer
 * samples the peer and turns counter deltas into bitrate and loss. All of this works through plain
 * mutable fields with no synchronization.
 */
package pro.zalvidor.screencast.tv.core

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import pro.zalvidor.screencast.protocol.AnswerPayload
import pro.zalvidor.screencast.protocol.Body
import pro.zalvidor.screencast.protocol.CandidateType
import pro.zalvidor.screencast.protocol.ControlAckPayload
import pro.zalvidor.screencast.protocol.ControlCap
import pro.zalvidor.screencast.protocol.ControlCmd
import pro.zalvidor.screencast.protocol.ControlPayload
import pro.zalvidor.screencast.protocol.ControlStatus
import pro.zalvidor.screencast.protocol.HelloPayload
import pro.zalvidor.screencast.protocol.IceCandidatePayload
import pro.zalvidor.screencast.protocol.IceServersPayload
import pro.zalvidor.screencast.protocol.IceTransportPolicy
import pro.zalvidor.screencast.protocol.Message
import pro.zalvidor.screencast.protocol.Platform
import pro.zalvidor.screencast.protocol.Protocol
import pro.zalvidor.screencast.protocol.RegisterPayload
import pro.zalvidor.screencast.protocol.Role
import pro.zalvidor.screencast.protocol.SessionStopPayload
import pro.zalvidor.screencast.protocol.StatsPayload

/**
 * When onControl is null, every control command that passes the capability check is acknowledged
 * as UNSUPPORTED.
 */
class Receiver(
    private val options: ReceiverOptions,
    private val sockets: SocketFactory,
    private val peers: PeerFactory,
    private val scheduler: Scheduler,
    private val onControl: ControlHandler? = null,
    private val onEvent: (ReceiverEvent) -> Unit = {},
) {
    // Changed only through setState, which also emits a State event.
    private var state: ReceiverState = ReceiverState.IDLE
    // Keeps its values after closePeer, which resets only `last`, so stats() still returns the
    // previous session's figures until a new sample replaces them.
    private var latest: ReceiverStats = ReceiverStats()

    // Generated once per instance and sent in every Register, so the id stays the same across
    // reconnects.
    private val deviceId: String = randomUuid()
    private var socket: SignalingSocket? = null
    // Once set, it blocks both reconnect scheduling and stats re-arming.
    private var stopped = false
    // The delay for the next reconnect. It doubles after each schedule up to reconnectMaxMs and
    // returns to reconnectInitialMs on a successful open.
    private var backoffMs = options.reconnectInitialMs
    // An opaque scheduler handle. A non-null value means a reconnect is pending.
    private var reconnectHandle: Any? = null
    private var statsHandle: Any? = null
    private var peer: PeerSession? = null
    // The previous counter sample used for deltas. Because it is zeroed per peer, the first sample
    // of a session is measured against zero.
    private var last = Sample()
    // Used for the next peer created. It stays at the default IceConfig() until the server sends
    // IceServers.
    private var ice = IceConfig()

    // --- public ---

    fun currentState(): ReceiverState = state

    fun stats(): ReceiverStats = latest

    // Clears the stopped flag so that reconnects can be scheduled again.
    fun start() {
        stopped = false
        openSocket()
    }

    // Timers are cancelled first so that no reconnect or stats pass fires during teardown.
    fun stop(reason: String = "user") {
        stopped = true
        cancelReconnect()
        stopStatsTimer()
        socket?.let {
            // This must run before socket is cleared, because send reads `socket` and does nothing
            // once it is null.
            send(Body.SessionStop(SessionStopPayload(reason = reason)))
            it.close(1000, reason)
        }
        // With socket now null, the onClosed for this socket sees socket !== opened and returns
        // early, so it neither closes the peer again nor reconnects.
        socket = null
        closePeer()
        setState(ReceiverState.STOPPED, reason)
    }

    // Always sent over signaling, never the control channel. It is silently dropped when there is
    // no socket.
    fun requestKeyframe() {
        send(Body.Control(ControlPayload(cmd = ControlCmd.IDR, requestId = randomUuid())))
    }

    // --- signaling socket ---

    private fun openSocket() {
        // Drops any pending timer so that a direct call cannot leave a second reconnect queued.
        cancelReconnect()
        setState(ReceiverState.CONNECTING, detail = options.url)
        // Captured by the listener for its stale-socket check. It stays null if open throws, or if
        // onClosed runs before `also` assigns it, and in both cases that check is skipped.
        var opened: SignalingSocket? = null
        socket = try {
            sockets.open(options.url, object : SocketListener {
                override fun onOpen() {
                    log("сигналинг открыт: ${options.url}")
                    // A successful open resets the backoff, so the next outage starts from the
                    // initial delay.
                    backoffMs = options.reconnectInitialMs
                    send(
                        Body.Register(
                            RegisterPayload(
                                role = Role.TV,
                                deviceId = deviceId,
                                deviceName = options.deviceName,
                                room = options.room,
                                platform = Platform.ANDROIDTV,
                            )
                        )
                    )
                }

                override fun onText(text: String) {
                    // Undecodable text is logged and dropped without affecting state.
                    val msg = try {
                        Protocol.decode(text)
                    } catch (e: Exception) {
                        log("нераспознанное сообщение: $e")
                        return
                    }
                    onMessage(msg)
                }

                override fun onClosed(code: Int, reason: String) {
                    log("сигналинг закрыт ($code${if (reason.isEmpty()) "" else " $reason"})")
                    // The close of a socket that stop() and start() have already replaced is ignored.
                    if (opened != null && socket !== opened) return
                    socket = null
                    closePeer()
                    // A socket that closes while the receiver is still running triggers a
                    // reconnect.
                    if (!stopped) scheduleReconnect()
                }
            }).also { opened = it }
        } catch (e: Exception) {
            // If open throws, socket ends up null and the same backoff path as a closed socket
            // applies.
            emit(ReceiverEvent.Failure("сигналинг: $e"))
            scheduleReconnect()
            null
        }
    }

    private fun scheduleReconnect() {
        // The handle guard stops a second timer when the catch branch and onClosed both ask for a
        // reconnect.
        if (stopped || reconnectHandle != null) return
        // The delay is read before doubling. For example, with an initial 500 ms and a max of 4000
        // ms, successive waits are 500, 1000, 2000, 4000 and then 4000 ms.
        val delay = backoffMs
        setState(ReceiverState.RECONNECTING, detail = "через ${delay} мс")
        reconnectHandle = scheduler.postDelayed(delay) {
            reconnectHandle = null
            openSocket()
        }
        backoffMs = min(backoffMs * 2, options.reconnectMaxMs)
    }

    private fun cancelReconnect() {
        reconnectHandle?.let { scheduler.cancel(it) }
        reconnectHandle = null
    }

    // Every message gets a fresh id and the scheduler's timestamp. Encode or send errors are
    // logged, not rethrown.
    private fun send(body: Body) {
        val sock = socket ?: return
        try {
            sock.send(Protocol.encode(Message(id = randomUuid(), ts = scheduler.now(), body = body)))
        } catch (e: Exception) {
            log("отправка ${body.messageType}: $e")
        }
    }

    // Prefer the control channel when the command came over it; fall back to signaling.
    private fun sendAck(ack: ControlAckPayload, viaChannel: Boolean) {
        val body = Body.ControlAck(ack)
        if (viaChannel) {
            val envelope = Protocol.encode(Message(id = randomUuid(), ts = scheduler.now(), body = body))
            // Falls through to signaling when there is no peer or sendControlText returns false.
            if (peer?.sendControlText(envelope) == true) return
        }
        send(body)
    }

    private fun applyIceServers(payload: IceServersPayload) {
        // A null server list becomes empty. Any policy other than RELAY maps to "all", and only
        // peers created afterwards use the new config.
        val servers = (payload.servers ?: emptyList()).map {
            IceConfig.IceServer(urls = it.urls, username = it.username, credential = it.credential)
        }
        ice = IceConfig(
            servers = servers,
            policy = if (payload.policy == IceTransportPolicy.RELAY) "relay" else "all",
        )
        log(
            "ICE-серверы с сервера: ${servers.size} (с учётными данными: " +
                "${servers.count { it.username != null }})"
        )
    }

    // --- session state machine ---

    private fun onMessage(msg: Message) {
        // Message types without a branch are ignored.
        when (val body = msg.body) {
            is Body.Registered -> {
                setState(ReceiverState.REGISTERED, body.payload.room)
                // An empty IceServers payload is sent right after registration, followed by Hello
                // with the device capabilities.
                send(Body.IceServers(IceServersPayload()))
                send(
                    Body.Hello(
                        HelloPayload(
                            platform = Platform.ANDROIDTV,
                            osVersion = options.osVersion,
                            appVersion = options.appVersion,
                            deviceName = options.deviceName,
                            capabilities = options.capabilities,
                        )
                    )
                )
            }
            is Body.IceServers -> applyIceServers(body.payload)
            is Body.Capabilities -> emit(ReceiverEvent.PcCapabilities(capabilities = body.payload.capabilities))
            is Body.Offer -> onOffer(body.payload.sdp)
            is Body.IceCandidate -> onRemoteCandidate(body.payload)
            is Body.Control -> handleControl(body.payload, false)
            is Body.SessionStop -> {
                // A remote stop falls back to REGISTERED, and the socket stays open for the next
                // offer.
                val reason = body.payload.reason ?: "remote"
                closePeer()
                setState(ReceiverState.REGISTERED, reason)
                emit(ReceiverEvent.SessionStopped(reason))
            }
            is Body.Error -> if (body.payload.code == "no-ice-servers") {
                // This error code is only logged, and `ice` keeps whatever it held before.
                log("сервер не раздаёт STUN/TURN: только прямое соединение")
            } else {
                emit(ReceiverEvent.Failure(body.payload.message, code = body.payload.code))
            }
            else -> Unit
        }
    }

    private fun onOffer(sdp: String) {
        // Only one peer exists at a time, so a new offer always tears down the current one first.
        closePeer()
        setState(ReceiverState.NEGOTIATING)

        val events = object : PeerEvents {
            override fun onLocalCandidate(candidate: String?, sdpMid: String?, sdpMLineIndex: Int?) {
                // A null candidate is sent as an empty string. onRemoteCandidate in this class
                // skips empty candidates.
                send(Body.IceCandidate(IceCandidatePayload(candidate ?: "", sdpMid, sdpMLineIndex?.toLong())))
            }

            override fun onConnectionState(state: String) {
                emit(ReceiverEvent.Connection(state))
                log("webrtc: $state")
                when (state) {
                    "connected" -> setState(ReceiverState.STREAMING)
                    "disconnected", "failed" -> setState(ReceiverState.RECONNECTING, detail = state)
                    else -> Unit
                }
            }

            override fun onTrack(kind: String) {
                emit(ReceiverEvent.Track(kind))
                // setState suppresses a repeated STREAMING with no detail, so "connected" and a
                // video track together emit it once.
                if (kind == "video") setState(ReceiverState.STREAMING)
            }

            override fun onControlText(text: String) {
                val msg = try {
                    Protocol.decode(text)
                } catch (e: Exception) {
                    log("control-канал: $e")
                    return
                }
                val body = msg.body
                // Only Control bodies are honoured on the channel, and their acks prefer the same
                // channel.
                if (body is Body.Control) handleControl(body.payload, true)
            }
        }
        // The peer uses the ICE config that is current when the offer arrives.
        val newSession = peers.create(events, ice)
        peer = newSession

        newSession.acceptOffer(sdp) { result ->
            // An answer for a peer that a later offer or a stop has already replaced is dropped.
            if (peer !== newSession) return@acceptOffer
            result.onSuccess { answerSdp ->
                send(Body.Answer(AnswerPayload(sdp = answerSdp)))
                // Stats sampling starts only after a successful answer.
                startStatsTimer()
            }.onFailure { e ->
                val reason = "$RECEIVER_ERROR_PREFIX ${e.message ?: e}"
                send(Body.SessionStop(SessionStopPayload(reason = reason)))
                closePeer()
                setState(ReceiverState.REGISTERED)
                emit(ReceiverEvent.Failure("Не удалось начать показ: ${e.message ?: e}"))
            }
        }
    }

    private fun onRemoteCandidate(payload: IceCandidatePayload) {
        // Candidates that arrive with no peer are dropped, not queued. A missing sdpMLineIndex
        // defaults to 0.
        val p = peer ?: return
        if (payload.candidate.isEmpty()) return
        val mline = (payload.sdpMLineIndex ?: 0L).toInt()
        try {
            p.addIceCandidate(payload.candidate, payload.sdpMid, mline)
        } catch (e: Exception) {
            if (payload.sdpMid == null) {
                log("addIceCandidate: $e")
                return
            }
            // Retry with the m-line index alone before logging.
            try {
                p.addIceCandidate(payload.candidate, null, mline)
            } catch (e2: Exception) {
                log("addIceCandidate: $e2")
            }
        }
    }

    private fun closePeer() {
        stopStatsTimer()
        // Close errors are swallowed so that teardown always finishes and clears the peer.
        try { peer?.close() } catch (_: Exception) {}
        peer = null
        // Resetting the sample keeps the next peer's deltas from being computed against this
        // peer's counters.
        last = Sample()
    }

    // --- control plane ---

    private fun handleControl(payload: ControlPayload, viaChannel: Boolean) {
        // Commands with no entry in CONTROL_CAP need no capability and go straight to the handler.
        val needed = CONTROL_CAP[payload.cmd]
        if (needed != null && needed !in options.capabilities.control) {
            sendAck(ControlAckPayload(requestId = payload.requestId, status = ControlStatus.UNSUPPORTED), viaChannel)
            return
        }
        val handler = onControl
        if (handler == null) {
            sendAck(ControlAckPayload(requestId = payload.requestId, status = ControlStatus.UNSUPPORTED), viaChannel)
            return
        }
        val status = try {
            // The handler's returned status becomes the ack status, and its args are flattened to
            // strings.
            handler.handle(payload.cmd, flatArgs(payload.args))
        } catch (e: Exception) {
            sendAck(
                ControlAckPayload(
                    requestId = payload.requestId, status = ControlStatus.ERROR,
                    error = e.toString().take(512),
                ),
                viaChannel,
            )
            return
        }
        sendAck(ControlAckPayload(requestId = payload.requestId, status = status), viaChannel)
    }

    // --- stats & telemetry ---

    private fun startStatsTimer() {
        stopStatsTimer()
        scheduleStats()
    }

    private fun scheduleStats() {
        // The timer is one-shot and re-armed only after each pass completes, so passes never
        // overlap and the interval counts from the end of the previous pass.
        statsHandle = scheduler.postDelayed(options.statsIntervalMs) {
            statsHandle = null
            val p = peer
            // Re-arm only once the pass has actually finished, and only for the peer it sampled.
            collectStats { if (peer != null && peer === p && !stopped) scheduleStats() }
        }
    }

    private fun stopStatsTimer() {
        statsHandle?.let { scheduler.cancel(it) }
        statsHandle = null
    }

    // Asynchronous: `done` runs after the sample has been emitted and sent.
    fun collectStats(done: () -> Unit = {}) {
        // `done` is invoked even when there is no peer, so a caller's continuation always runs.
        val p = peer
        if (p == null) {
            done()
            return
        }
        p.collectStats { raw ->
            if (raw != null) applySample(raw)
            val s = latest
            emit(ReceiverEvent.Stats(s))
            send(
                Body.Stats(
                    StatsPayload(
                        rttMs = s.rttMs,
                        bitrateKbps = s.bitrateKbps,
                        lossPct = s.lossPct,
                        fps = s.fps,
                        decoder = s.decoder,
                        candidateType = candidateTypeOf(s.candidateType),
                    )
                )
            )
            done()
        }
    }

    private fun applySample(raw: RawStats) {
        val cur = Sample(raw.bytesReceived, raw.timestampMs, raw.packetsLost, raw.packetsReceived)
        // Timestamps are in milliseconds, so dt is in seconds. For example, 250000 bytes over 2000
        // ms gives 250000*8/1000/2 = 1000 kbps. When dt is zero or negative, the bitrate stays 0.
        val dt = (cur.ts - last.ts) / 1000.0
        var bitrateKbps = 0.0
        if (dt > 0) bitrateKbps = (cur.bytes - last.bytes).toDouble() * 8.0 / 1000.0 / dt
        // Deltas are clamped at zero when counters go backwards. For example, 5 lost and 95
        // received packets give 5*100/100 = 5% loss.
        val dLost = max(0L, cur.lost - last.lost)
        val dRecv = max(0L, cur.received - last.received)
        val lossPct = if (dLost + dRecv > 0) dLost * 100.0 / (dLost + dRecv) else 0.0
        last = cur

        latest = ReceiverStats(
            rttMs = raw.rttMs,
            bitrateKbps = max(0.0, bitrateKbps),
            lossPct = lossPct,
            fps = raw.fps,
            decoder = raw.decoder,
            width = raw.frameWidth ?: latest.width,
            height = raw.frameHeight ?: latest.height,
            candidateType = raw.candidateType ?: latest.candidateType,
        )
    }

    // --- helpers ---

    private fun emit(event: ReceiverEvent) = onEvent(event)
    private fun log(line: String) = emit(ReceiverEvent.Log(line))

    private fun setState(next: ReceiverState, detail: String? = null) {
        // A repeat of the same state with a null detail is suppressed. Any non-null detail
        // re-emits the event even when the state is unchanged.
        if (state == next && detail == null) return
        state = next
        emit(ReceiverEvent.State(next, detail))
    }

    // The all-default instance serves as the baseline before a peer's first sample.
    private data class Sample(
        val bytes: Long = 0,
        val ts: Double = 0.0,
        val lost: Long = 0,
        val received: Long = 0,
    )
}

/**
 * Prepended to the SessionStop reason when accepting an offer fails.
 */
internal const val RECEIVER_ERROR_PREFIX = "receiver-error:"

/**
 * Any command absent here, such as IDR, needs no declared capability.
 */
val CONTROL_CAP: Map<ControlCmd, ControlCap> = mapOf(
    ControlCmd.VOLUME_SET to ControlCap.VOLUME,
    ControlCmd.VOLUME_UP to ControlCap.VOLUME,
    ControlCmd.VOLUME_DOWN to ControlCap.VOLUME,
    ControlCmd.MUTE to ControlCap.MUTE,
    ControlCmd.UNMUTE to ControlCap.MUTE,
    ControlCmd.STANDBY to ControlCap.STANDBY,
    ControlCmd.INPUT to ControlCap.INPUT,
    ControlCmd.LAUNCH to ControlCap.LAUNCH,
    ControlCmd.KEY to ControlCap.KEY,
    ControlCmd.POINTER to ControlCap.POINTER,
    ControlCmd.TEXT to ControlCap.TEXT,
)

/**
 * Null or unrecognized strings map to null, so the stats payload then carries no candidate type.
 */
fun candidateTypeOf(value: String?): CandidateType? = when (value) {
    "host" -> CandidateType.HOST
    "srflx" -> CandidateType.SRFLX
    "prflx" -> CandidateType.PRFLX
    "relay" -> CandidateType.RELAY
    else -> null
}

/** Flatten JSON args to a string map; non-primitive values are skipped. */
fun flatArgs(args: JsonObject?): Map<String, String> {
    if (args == null) return emptyMap()
    // A LinkedHashMap keeps the args in their JSON order.
    val out = LinkedHashMap<String, String>(args.size)
    for ((key, value) in args) {
        // JsonNull is a JsonPrimitive whose content is "null", so a null value becomes the string
        // "null" rather than being skipped.
        out[key] = (value as? JsonPrimitive)?.content ?: continue
    }
    return out
}
