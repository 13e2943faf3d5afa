/*
 * Converts between protocol JSON strings and Message objects, where each message is one flat
 * object with type, id, ts and payload fields. decode reads the four envelope fields by hand,
 * picks a payload serializer from the type string and wraps the result in the matching Body
 * subclass. encode does the reverse: it picks the serializer from the Body subclass and takes the
 * type string from body.messageType. Both directions share the json configuration below, so
 * payload rules apply the same way on both sides.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Реестр типов сообщений протокола и кодирование/разбор конверта (type, id, ts, payload).
object Protocol {

    val json = Json {
        // Any payload key not declared in its payload class makes decode throw. Extra top-level
        // envelope keys are still accepted, because the envelope is only read as a raw JsonObject.
        ignoreUnknownKeys = false
        // Payload properties equal to their default values are left out of encoded output, so the
        // receiver has to apply the same defaults.
        encodeDefaults = false
    }

    /**
     * Holds the same 20 type names that the decode branches accept, in alphabetical order. decode
     * does not consult this list, so a new type also needs its own decode branch.
     */
    val MESSAGE_TYPES = listOf(
        "answer", "capabilities", "control-ack", "control",
        "discover", "error", "es-stream-open", "hello",
        "ice-candidate", "ice-servers", "offer", "pair-confirm",
        "pair-request", "pause", "register", "registered",
        "resume", "session-start", "session-stop", "stats",
    )

    /** Разобрать строку протокола в типизированное сообщение. Бросает [IllegalArgumentException], если нет обязательного поля или тип неизвестен. */
    fun decode(raw: String): Message {
        // Malformed JSON throws SerializationException, and a root that is not an object throws
        // IllegalArgumentException. SerializationException is itself an IllegalArgumentException,
        // so callers can catch that one type.
        val root = json.parseToJsonElement(raw).jsonObject
        // contentOrNull turns a JSON null into Kotlin null, so "type": null is rejected the same
        // way as a missing field.
        val type = root["type"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("сообщение без поля type")
        val id = root["id"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("сообщение без поля id")
        // Both 1700 and "1700" parse, because content returns the text without quotes. Values such
        // as 1.5 or null fail toLongOrNull and are reported as a missing ts.
        val ts = root["ts"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: throw IllegalArgumentException("сообщение без поля ts")
        // The payload must be an object; an empty {} works only if every field of the target
        // payload class has a default.
        val p = root["payload"]?.jsonObject
            ?: throw IllegalArgumentException("сообщение без поля payload")
        // Unknown or extra payload keys, and missing required ones, raise SerializationException
        // from the chosen serializer.
        val body: Body = when (type) {
            "hello" -> Body.Hello(json.decodeFromJsonElement(HelloPayload.serializer(), p))
            "ice-servers" -> Body.IceServers(json.decodeFromJsonElement(IceServersPayload.serializer(), p))
            "discover" -> Body.Discover(json.decodeFromJsonElement(DiscoverPayload.serializer(), p))
            "capabilities" -> Body.Capabilities(json.decodeFromJsonElement(CapabilitiesPayload.serializer(), p))
            "session-start" -> Body.SessionStart(json.decodeFromJsonElement(SessionStartPayload.serializer(), p))
            "pause" -> Body.Pause(json.decodeFromJsonElement(PausePayload.serializer(), p))
            "resume" -> Body.Resume(json.decodeFromJsonElement(ResumePayload.serializer(), p))
            "session-stop" -> Body.SessionStop(json.decodeFromJsonElement(SessionStopPayload.serializer(), p))
            "offer" -> Body.Offer(json.decodeFromJsonElement(OfferPayload.serializer(), p))
            "answer" -> Body.Answer(json.decodeFromJsonElement(AnswerPayload.serializer(), p))
            "ice-candidate" -> Body.IceCandidate(json.decodeFromJsonElement(IceCandidatePayload.serializer(), p))
            "register" -> Body.Register(json.decodeFromJsonElement(RegisterPayload.serializer(), p))
            "registered" -> Body.Registered(json.decodeFromJsonElement(RegisteredPayload.serializer(), p))
            "pair-request" -> Body.PairRequest(json.decodeFromJsonElement(PairRequestPayload.serializer(), p))
            "pair-confirm" -> Body.PairConfirm(json.decodeFromJsonElement(PairConfirmPayload.serializer(), p))
            "control" -> Body.Control(json.decodeFromJsonElement(ControlPayload.serializer(), p))
            "control-ack" -> Body.ControlAck(json.decodeFromJsonElement(ControlAckPayload.serializer(), p))
            "es-stream-open" -> Body.EsStreamOpen(json.decodeFromJsonElement(EsStreamOpenPayload.serializer(), p))
            "stats" -> Body.Stats(json.decodeFromJsonElement(StatsPayload.serializer(), p))
            "error" -> Body.Error(json.decodeFromJsonElement(ErrorPayload.serializer(), p))
            else -> throw IllegalArgumentException("неизвестный тип сообщения: $type")
        }
        // The type string is not stored; after decoding, the Body subclass alone carries it.
        return Message(id = id, ts = ts, body = body)
    }

    /** Собрать JSON-строку сообщения (envelope + payload). */
    fun encode(message: Message): String {
        val b = message.body
        // This when has no else branch, so the compiler forces a branch here for every Body
        // subclass.
        val payload: JsonElement = when (b) {
            is Body.Hello -> json.encodeToJsonElement(HelloPayload.serializer(), b.payload)
            is Body.IceServers -> json.encodeToJsonElement(IceServersPayload.serializer(), b.payload)
            is Body.Discover -> json.encodeToJsonElement(DiscoverPayload.serializer(), b.payload)
            is Body.Capabilities -> json.encodeToJsonElement(CapabilitiesPayload.serializer(), b.payload)
            is Body.SessionStart -> json.encodeToJsonElement(SessionStartPayload.serializer(), b.payload)
            is Body.Pause -> json.encodeToJsonElement(PausePayload.serializer(), b.payload)
            is Body.Resume -> json.encodeToJsonElement(ResumePayload.serializer(), b.payload)
            is Body.SessionStop -> json.encodeToJsonElement(SessionStopPayload.serializer(), b.payload)
            is Body.Offer -> json.encodeToJsonElement(OfferPayload.serializer(), b.payload)
            is Body.Answer -> json.encodeToJsonElement(AnswerPayload.serializer(), b.payload)
            is Body.IceCandidate -> json.encodeToJsonElement(IceCandidatePayload.serializer(), b.payload)
            is Body.Register -> json.encodeToJsonElement(RegisterPayload.serializer(), b.payload)
            is Body.Registered -> json.encodeToJsonElement(RegisteredPayload.serializer(), b.payload)
            is Body.PairRequest -> json.encodeToJsonElement(PairRequestPayload.serializer(), b.payload)
            is Body.PairConfirm -> json.encodeToJsonElement(PairConfirmPayload.serializer(), b.payload)
            is Body.Control -> json.encodeToJsonElement(ControlPayload.serializer(), b.payload)
            is Body.ControlAck -> json.encodeToJsonElement(ControlAckPayload.serializer(), b.payload)
            is Body.EsStreamOpen -> json.encodeToJsonElement(EsStreamOpenPayload.serializer(), b.payload)
            is Body.Stats -> json.encodeToJsonElement(StatsPayload.serializer(), b.payload)
            is Body.Error -> json.encodeToJsonElement(ErrorPayload.serializer(), b.payload)
        }
        // The type comes from messageType, not from the branch above. It must equal the decode
        // key, or a round trip fails. mapOf keeps insertion order, so the output starts with type.
        val root = JsonObject(
            mapOf(
                "type" to JsonPrimitive(message.body.messageType),
                "id" to JsonPrimitive(message.id),
                "ts" to JsonPrimitive(message.ts),
                "payload" to payload,
            )
        )
        // The shared configuration does not enable pretty printing, so each message encodes to a
        // single line.
        return json.encodeToString(JsonObject.serializer(), root)
    }
}
