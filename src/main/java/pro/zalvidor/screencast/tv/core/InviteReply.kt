package pro.zalvidor.screencast.tv.core

import kotlinx.serialization.Serializable

/**
 * Ответ на приглашение: {"ok":true, "platform":"androidtv"} либо {"ok":false,"error":"..."}.
 */
@Serializable
data class InviteReply(
    val ok: Boolean,
    val platform: String? = null,
    val name: String? = null,
    val error: String? = null,
)
