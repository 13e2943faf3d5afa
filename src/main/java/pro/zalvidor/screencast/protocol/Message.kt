/*
 * Plain data class without the Serializable annotation, holding an id, a ts and a Body.
 */
package pro.zalvidor.screencast.protocol

data class Message(
    val id: String,
    val ts: Long,
    val body: Body
)
