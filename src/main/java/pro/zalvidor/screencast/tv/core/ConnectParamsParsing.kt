/*
 * Turns a link query or manual input into validated connection parameters. The query is split and
 * percent-decoded into a map. connectParams then picks host and room from alternate keys, pulls
 * out a port embedded in the host, checks ranges, and returns null if any part is missing or
 * invalid.
 */
@file:JvmName("ConnectParamsKt")

package pro.zalvidor.screencast.tv.core

/**
 * Used when neither a port key nor a port inside host is given.
 */
const val DEFAULT_SIGNALING_PORT = 8443

/** Строит ConnectParams из сырого набора параметров (из ссылки или ручного ввода); null, если данные неполны или некорректны. */
fun connectParams(raw: Map<String, String?>, source: ParamsSource): ConnectParams? {
    // Blank or whitespace-only values count as absent, so a blank host falls back to pcHost.
    var host = str(raw["host"]) ?: str(raw["pcHost"]) ?: return null
    val room = str(raw["room"]) ?: str(raw["code"]) ?: str(raw["pin"]) ?: return null
    // A non-numeric port value also falls back to the default.
    var port = int(raw["port"]) ?: DEFAULT_SIGNALING_PORT

    // Выделить порт, если он вшит в host: "[::1]:8443", "host:8443".
    if (host.startsWith("[")) {
        val close = host.indexOf(']')
        if (close > 0) {
            val rest = host.substring(close + 1).removePrefix(":")
            // Example: "[::1]:8443" gives rest "8443" and host "::1"; a non-numeric suffix keeps
            // the earlier port.
            if (rest.isNotEmpty() && rest.all { it.isDigit() }) port = rest.toIntOrNull() ?: port
            host = host.substring(1, close)
        }
    } else if (host.count { it == ':' } == 1) {
        // Only a single colon is read as host:port, so a bare IPv6 address with several colons
        // stays whole.
        val colon = host.indexOf(':')
        val rest = host.substring(colon + 1)
        // colon > 0 rejects input like ":8443", which has no host part.
        if (colon > 0 && rest.isNotEmpty() && rest.all { it.isDigit() }) {
            port = rest.toIntOrNull() ?: port
            host = host.substring(0, colon)
        }
    }
    // Digit strings too long for Int keep the earlier port; values such as 0 or 70000 fail here.
    if (host.isEmpty() || port !in 1..65535) return null
    if (room.length !in 4..64) return null
    return ConnectParams(host, port, room, tls = bool(raw["tls"]) ?: false, name = str(raw["name"]), source = source)
}

/** Разбор query-части ссылки: ...?host=..&port=..&room=..&tls=..&name=.. */
fun connectParamsFromUri(uri: String, source: ParamsSource = ParamsSource.LINK): ConnectParams? {
    val q = uri.indexOf('?')
    if (q < 0) return null
    return connectParams(parseQuery(uri.substring(q + 1)), source)
}

/** Ручной режим: IP/имя ПК + код сессии. */
fun connectParamsFromManual(host: String, room: String): ConnectParams? =
    connectParams(mapOf("host" to host, "room" to room), ParamsSource.MANUAL)

fun parseQuery(query: String): Map<String, String> =
    query.split('&').filter { it.isNotEmpty() }.associate { part ->
        val eq = part.indexOf('=')
        val k = if (eq < 0) part else part.substring(0, eq)
        // A part without '=' maps to an empty value; with duplicate keys, the last one wins.
        val v = if (eq < 0) "" else part.substring(eq + 1)
        percentDecode(k) to percentDecode(v)
    }

fun percentDecode(s: String): String {
    if (!s.contains('%') && !s.contains('+')) return s
    // Bytes are collected so that multi-byte escapes like %C3%A9 decode into one character.
    val out = ArrayList<Byte>(s.length)
    var i = 0
    while (i < s.length) {
        when {
            s[i] == '+' -> {
                out.add(' '.code.toByte())
                i++
            }

            // Needs two characters after '%'; a trailing "%" or "%4" is copied as is.
            s[i] == '%' && i + 2 < s.length -> {
                val hex = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (hex != null) {
                    out.add(hex.toByte())
                    i += 3
                } else {
                    out.add(s[i].code.toByte())
                    i++
                }
            }

            else -> {
                s[i].toString().toByteArray(Charsets.UTF_8).forEach { out.add(it) }
                i++
            }
        }
    }
    return String(out.toByteArray(), Charsets.UTF_8)
}

private fun str(v: String?): String? = v?.trim()?.takeIf { it.isNotEmpty() }
private fun int(v: String?): Int? = str(v)?.toIntOrNull()
private fun bool(v: String?): Boolean? = when (str(v)?.lowercase()) {
    "1", "true", "yes" -> true
    "0", "false", "no" -> false
    else -> null
}
