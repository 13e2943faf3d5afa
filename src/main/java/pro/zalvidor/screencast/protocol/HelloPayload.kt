/*
 * Serializable message describing the platform, OS and app versions, device name and capabilities.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

/**
 * Input that omits deviceName still decodes, leaving it null.
 */
@Serializable
data class HelloPayload(
    val platform: Platform,
    val osVersion: String,
    val appVersion: String,
    val deviceName: String? = null,
    val capabilities: Capabilities,
)
