package pro.zalvidor.screencast.tv.core

import kotlinx.serialization.Serializable

/**
 * Инвайт на подключение: код сопряжения и параметры комнаты, передаётся JSON-строкой.
 */
@Serializable
data class Invite(
    val v: Int = INVITE_VERSION,
    val code: String,
    val host: String,
    val port: Int = DEFAULT_SIGNALING_PORT,
    val room: String,
    val tls: Boolean = false,
    val name: String? = null,
)
