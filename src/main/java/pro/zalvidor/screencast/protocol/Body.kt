/*
 * Defines the closed set of SP message bodies: each of the twenty subclasses wraps exactly one
 * payload type and reports its own kebab-case string through messageType. Because Body is sealed
 * and @Serializable, kotlinx.serialization generates a polymorphic serializer that, in Json,
 * chooses the subclass by a class discriminator. No subclass carries @SerialName, so that
 * discriminator value is the subclass's fully qualified name rather than its messageType string.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * Типизированное тело SP-сообщения; собственный тип сообщения задаёт [messageType].
 *
 * [messageType] вычисляется геттером и в сериализованную форму не попадает:
 * сериализуется только поле `payload`.
 */
@Serializable
sealed class Body {
    /**
     * Each override returns a literal, so the value is fixed per subclass and needs no backing
     * field. The twenty strings are all different, so a map from string to subclass would have no
     * collisions.
     */
    abstract val messageType: String

    /**
     * As data classes, bodies compare and hash by payload alone, so two Register values with equal
     * payloads are equal.
     */
    @Serializable
    data class Register(val payload: RegisterPayload) : Body() {
        override val messageType: String get() = "register"
    }

    @Serializable
    data class Registered(val payload: RegisteredPayload) : Body() {
        override val messageType: String get() = "registered"
    }

    @Serializable
    data class Hello(val payload: HelloPayload) : Body() {
        override val messageType: String get() = "hello"
    }

    @Serializable
    data class Discover(val payload: DiscoverPayload) : Body() {
        override val messageType: String get() = "discover"
    }

    @Serializable
    data class Capabilities(val payload: CapabilitiesPayload) : Body() {
        override val messageType: String get() = "capabilities"
    }

    @Serializable
    data class PairRequest(val payload: PairRequestPayload) : Body() {
        override val messageType: String get() = "pair-request"
    }

    @Serializable
    data class PairConfirm(val payload: PairConfirmPayload) : Body() {
        override val messageType: String get() = "pair-confirm"
    }

    @Serializable
    data class SessionStart(val payload: SessionStartPayload) : Body() {
        override val messageType: String get() = "session-start"
    }

    @Serializable
    data class SessionStop(val payload: SessionStopPayload) : Body() {
        override val messageType: String get() = "session-stop"
    }

    @Serializable
    data class Pause(val payload: PausePayload) : Body() {
        override val messageType: String get() = "pause"
    }

    @Serializable
    data class Resume(val payload: ResumePayload) : Body() {
        override val messageType: String get() = "resume"
    }

    @Serializable
    data class IceServers(val payload: IceServersPayload) : Body() {
        override val messageType: String get() = "ice-servers"
    }

    @Serializable
    data class Offer(val payload: OfferPayload) : Body() {
        override val messageType: String get() = "offer"
    }

    @Serializable
    data class Answer(val payload: AnswerPayload) : Body() {
        override val messageType: String get() = "answer"
    }

    @Serializable
    data class IceCandidate(val payload: IceCandidatePayload) : Body() {
        override val messageType: String get() = "ice-candidate"
    }

    @Serializable
    data class Control(val payload: ControlPayload) : Body() {
        override val messageType: String get() = "control"
    }

    @Serializable
    data class ControlAck(val payload: ControlAckPayload) : Body() {
        override val messageType: String get() = "control-ack"
    }

    @Serializable
    data class Stats(val payload: StatsPayload) : Body() {
        override val messageType: String get() = "stats"
    }

    /**
     * Inside Body, the simple name Error refers to this nested class, not kotlin.Error, so code
     * here must write kotlin.Error to mean the standard class.
     */
    @Serializable
    data class Error(val payload: ErrorPayload) : Body() {
        override val messageType: String get() = "error"
    }

    /**
     * A new subclass needs its own distinct messageType literal, and any when over Body written
     * without an else branch stops compiling until it covers the new case.
     */
    @Serializable
    data class EsStreamOpen(val payload: EsStreamOpenPayload) : Body() {
        override val messageType: String get() = "es-stream-open"
    }
}
