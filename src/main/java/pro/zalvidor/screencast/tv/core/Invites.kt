/*
 * Parses, encodes and judges JSON invites: parseInvite turns a line into an Invite, and
 * decideInvite checks its code against a PairingCode and builds ConnectParams from its fields.
 */
@file:JvmName("InviteKt")

package pro.zalvidor.screencast.tv.core

import kotlinx.serialization.json.Json

const val INVITE_VERSION = 1

const val INVITE_LIMIT = 4096

private val inviteJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun parseInvite(line: String): Invite? {
    val invite = try {
        inviteJson.decodeFromString(Invite.serializer(), line)
    } catch (e: Exception) {
        // Malformed JSON or a missing code, host or room yields null instead of an exception.
        return null
    }
    if (invite.v != INVITE_VERSION) return null
    if (invite.host.isBlank() || invite.room.isBlank()) return null
    return invite
}

fun encodeInvite(invite: Invite): String = inviteJson.encodeToString(Invite.serializer(), invite)

fun encodeInviteReply(reply: InviteReply): String =
    inviteJson.encodeToString(InviteReply.serializer(), reply)

fun decideInvite(invite: Invite, code: PairingCode, now: Long): InviteDecision {
    // A wrong code is rejected before any parameters are built.
    if (!code.matches(invite.code, now)) return InviteDecision.Reject("неверный код")
    val raw =
        mapOf(
            "host" to invite.host,
            "port" to invite.port.toString(),
            "room" to invite.room,
            "tls" to invite.tls.toString(),
            "name" to invite.name,
        )
    // Port and tls are passed as strings, and a null from connectParams becomes a rejection.
    val params =
        connectParams(raw, ParamsSource.INVITE) ?: return InviteDecision.Reject("неполные параметры")
    return InviteDecision.Accept(params)
}
