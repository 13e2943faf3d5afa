package pro.zalvidor.screencast.tv.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private const val KEY = "screencast.knownPcs"
private const val LIMIT = 5

private val storeJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Previously paired PCs, most recently used first. */
fun loadKnownPcs(store: KeyValueStore): List<KnownPc> {
    // A store that throws on read is treated the same as one holding nothing, so callers never see
    // storage errors.
    val raw = try { store.getString(KEY) } catch (e: Exception) { null }
    if (raw == null) return emptyList()
    return try {
        // Corrupt or incompatible JSON yields an empty list; take() also trims lists written with
        // a larger cap.
        storeJson.decodeFromString(ListSerializer(KnownPc.serializer()), raw).take(LIMIT)
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Prepend {@code params} to the stored list, de-duplicated by host+port, newest
 * first, capped at five entries. Storage errors are swallowed.
 */
fun rememberPc(store: KeyValueStore, params: ConnectParams, now: Long): List<KnownPc> {
    val entry = KnownPc(params.host, params.port, params.room, params.tls, params.name, now)
    // Filtering the old copy before prepending moves a re-paired PC to the front instead of
    // listing it twice.
    val rest = loadKnownPcs(store).filterNot { it.host == entry.host && it.port == entry.port }
    // The list is returned even if the write below fails, so the caller sees the intended state.
    val all = (listOf(entry) + rest).take(LIMIT)
    try {
        store.putString(
            KEY,
            storeJson.encodeToString(ListSerializer(KnownPc.serializer()), all),
        )
    } catch (e: Exception) { /* best-effort */ }
    return all
}

/**
 * The most recently used PC as [ConnectParams] tagged ParamsSource.STORAGE.
 * Null when nothing is stored.
 */
fun lastPc(store: KeyValueStore): ConnectParams? {
    val pc = loadKnownPcs(store).firstOrNull() ?: return null
    return ConnectParams(
        pc.host,
        pc.port,
        pc.room,
        pc.tls,
        pc.name,
        ParamsSource.STORAGE,
    )
}
