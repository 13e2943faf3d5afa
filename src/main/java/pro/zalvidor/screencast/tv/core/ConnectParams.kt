package pro.zalvidor.screencast.tv.core

/** TV-сторона: разбор входа → нормализованный набор (host, port, room). host может быть IPv6/имя. */
data class ConnectParams(
    val host: String,
    val port: Int,
    val room: String,
    val tls: Boolean = false,
    val name: String? = null,
    val source: ParamsSource,
) {
    fun signalingUrl(): String {
        val scheme = if (tls) "wss" else "ws"
        val h = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        return "$scheme://$h:$port/ws"
    }
}
