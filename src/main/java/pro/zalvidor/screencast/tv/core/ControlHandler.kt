/*
 * A contract for carrying out a control command with string arguments and reporting the resulting
 * status.
 */
package pro.zalvidor.screencast.tv.core

import pro.zalvidor.screencast.protocol.ControlCmd
import pro.zalvidor.screencast.protocol.ControlStatus

interface ControlHandler {
    fun handle(cmd: ControlCmd, args: Map<String, String>): ControlStatus
}
