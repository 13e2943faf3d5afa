/*
 * Produces random UUID strings in their standard textual form.
 */
package pro.zalvidor.screencast.tv.core

import java.util.UUID

fun randomUuid(): String = UUID.randomUUID().toString()
