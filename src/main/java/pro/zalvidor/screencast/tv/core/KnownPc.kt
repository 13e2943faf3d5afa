package pro.zalvidor.screencast.tv.core

import kotlinx.serialization.Serializable

/** A previously paired PC, as persisted on the device. */
@Serializable
data class KnownPc(
    val host: String,
    val port: Int,
    val room: String,
    val tls: Boolean = false,
    /** PC name; null when unknown. */
    val name: String? = null,
    /** Epoch ms when this PC was last remembered. */
    val lastSeen: Long = 0,
)
