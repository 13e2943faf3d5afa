/*
 * Wraps a Capabilities record under a single capabilities field when serialized.
 */
package pro.zalvidor.screencast.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CapabilitiesPayload(val capabilities: Capabilities)
