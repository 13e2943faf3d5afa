/*
 * Serializable record holding a url, room and token, plus an optional expiry that defaults to
 * null.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SfuInfo(
    val url: String,
    val room: String,
    val token: String,
    val expiresAt: Long? = null,
)
