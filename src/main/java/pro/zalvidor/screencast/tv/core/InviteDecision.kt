/*
 * Outcome of checking an invite: connection parameters or a rejection message.
 */
package pro.zalvidor.screencast.tv.core

sealed class InviteDecision {
    data class Accept(val params: ConnectParams) : InviteDecision()
    data class Reject(val error: String) : InviteDecision()
}
