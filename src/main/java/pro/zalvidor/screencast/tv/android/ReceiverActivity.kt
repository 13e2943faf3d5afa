/*
 * Holds the app version constant and a helper that lists the device's IPv4 addresses.
 */
package pro.zalvidor.screencast.tv.android

import java.net.Inet4Address
import java.net.NetworkInterface

const val APP_VERSION = "0.1.0"

/** IPv4 addresses of all interfaces that are up and not loopback; empty if they can't be read. */
fun localAddresses(): List<String> = try {
    NetworkInterface.getNetworkInterfaces().iterator().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.iterator().asSequence() }
        .filterIsInstance<Inet4Address>()
        .map { it.hostAddress ?: "" }
        .filter { it.isNotEmpty() }
        .toList()
} catch (e: Exception) {
    // Any failure while enumerating interfaces yields an empty list instead of an exception.
    emptyList()
}
