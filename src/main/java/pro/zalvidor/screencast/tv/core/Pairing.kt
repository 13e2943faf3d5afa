package pro.zalvidor.screencast.tv.core

/** Length of the pairing PIN on the wire and on screen. */
const val PIN_LENGTH = 6

/** Pairing PIN time-to-live in milliseconds; regenerates afterwards. */
const val PIN_TTL_MS = 120_000L

/**
 * Builds the {@code screencast://pair?host=&code=&platform=} deep link encoded
 * into the on-screen QR code.
 */
fun pairLink(host: String, code: String, platform: String = "androidtv", version: String? = null): String {
    val q = buildString {
        append("host=").append(percentEncode(host))
        append("&code=").append(percentEncode(code))
        append("&platform=").append(percentEncode(platform))
        // The ver parameter is omitted entirely when version is null rather than sent empty.
        if (version != null) append("&ver=").append(percentEncode(version))
    }
    return "screencast://pair?$q"
}

/**
 * Percent-encodes a value for URI query embedding: UTF-8 bytes, unreserved
 * ({@code [ALPHA / DIGIT / - _ . ~]}) kept, everything else %XX uppercase.
 */
fun percentEncode(value: String): String {
    val out = StringBuilder(value.length)
    for (b in value.toByteArray(Charsets.UTF_8)) {
        // Bytes of 0x80 and above map to chars outside UNRESERVED, so multibyte UTF-8 always gets
        // escaped.
        val ch = b.toInt().toChar()
        if (ch in UNRESERVED) {
            out.append(ch)
        } else {
            // Masking with 0xFF turns negative bytes into 0 to 255; for example, byte -61 becomes
            // %C3.
            out.append('%').append("%02X".format(b.toInt() and 0xFF))
        }
    }
    return out.toString()
}

private const val UNRESERVED =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~"
