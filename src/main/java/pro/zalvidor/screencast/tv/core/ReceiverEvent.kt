/*
 * Models each event the receiver can emit as a sealed hierarchy, so a when over ReceiverEvent can
 * be exhaustive and each variant carries only its own payload.
 */
package pro.zalvidor.screencast.tv.core

import pro.zalvidor.screencast.protocol.Capabilities

sealed class ReceiverEvent {
    data class Log(val line: String) : ReceiverEvent()
    /**
     * detail is optional and defaults to null.
     */
    data class State(val state: ReceiverState, val detail: String? = null) : ReceiverEvent()
    data class Connection(val state: String) : ReceiverEvent()
    data class Stats(val stats: ReceiverStats) : ReceiverEvent()
    data class Track(val kind: String) : ReceiverEvent()
    data class PcCapabilities(val capabilities: Capabilities) : ReceiverEvent()
    data class SessionStopped(val reason: String) : ReceiverEvent()
    data class Failure(val message: String, val code: String? = null) : ReceiverEvent()
}
