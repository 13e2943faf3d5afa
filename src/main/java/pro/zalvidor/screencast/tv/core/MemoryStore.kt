package pro.zalvidor.screencast.tv.core

/** In-memory [KeyValueStore], for tests and ephemeral use. */
class MemoryStore : KeyValueStore {
    /**
     * Not synchronized; callers must confine access to one thread.
     */
    private val map = HashMap<String, String>()

    override fun getString(key: String): String? = map[key]

    override fun putString(key: String, value: String) {
        map[key] = value
    }
}
