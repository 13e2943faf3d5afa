/*
 * Abstracts device-local string storage by key, where reads may return null.
 */
package pro.zalvidor.screencast.tv.core

/**
 * Локальное KV-хранилище устройства.
 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}
