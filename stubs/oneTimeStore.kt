// Stand-in for the host's one-time store: a value put under a new key is handed out once.
package jetbrains.jetpass.core.store

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class OneTimeStore<T : Any> {
    private val values = ConcurrentHashMap<String, T>()

    fun put(value: T): String = UUID.randomUUID().toString().also { values[it] = value }

    operator fun get(key: String): T? = values.remove(key)
}
