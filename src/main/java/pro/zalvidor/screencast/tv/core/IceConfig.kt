/*
 * Holds the ICE servers and policy, by default no servers and "all"; each server has URLs and
 * optional credentials.
 */
package pro.zalvidor.screencast.tv.core

/** TV-сторона. */
data class IceConfig(
    val servers: List<IceServer> = emptyList(),
    val policy: String = "all",
) {
    data class IceServer(val urls: List<String>, val username: String? = null, val credential: String? = null)
}
