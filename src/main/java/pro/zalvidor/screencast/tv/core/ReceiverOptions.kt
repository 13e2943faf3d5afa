package pro.zalvidor.screencast.tv.core

import pro.zalvidor.screencast.protocol.Capabilities

/** Receiver identity and connection settings. */
data class ReceiverOptions(
    val url: String,
    val room: String,
    val deviceName: String,
    val appVersion: String,
    val osVersion: String,
    val capabilities: Capabilities,
    val reconnectInitialMs: Long = 500,
    val reconnectMaxMs: Long = 3_000,
    val statsIntervalMs: Long = 1_000,
)
