/*
 * Two-level paywall cache: an in-memory map in front of a PaywallCacheStore that holds each entry
 * as JSON under a key made of project key and identifier. Store and decoding errors go to onError
 * with that key and are never thrown; an entry that can't be read counts as a miss.
 */
package io.beltefen.purchases

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

class PaywallCache(
    private val cacheStore: PaywallCacheStore,
    private val ttlMillis: Long,
    private val onError: (key: String, cause: Throwable) -> Unit = { _, _ -> },
) {
    private val memory = ConcurrentHashMap<String, PaywallCacheEntry>()
    private val json = Json { ignoreUnknownKeys = true }

    private fun key(projectKey: String, identifier: String) = "$projectKey:$identifier"

    /** The in-memory entry, fresh or not; the store is not read. */
    internal fun peek(projectKey: String, identifier: String): PaywallCacheEntry? =
        memory[key(projectKey, identifier)]

    internal fun isFresh(entry: PaywallCacheEntry): Boolean =
        System.currentTimeMillis() - entry.fetchedAt < ttlMillis

    /** The in-memory entry, else the stored one, which is then kept in memory. */
    internal fun load(projectKey: String, identifier: String): PaywallCacheEntry? {
        val key = key(projectKey, identifier)
        memory[key]?.let { return it }
        val entry = try {
            cacheStore.read(key)?.let { json.decodeFromString(PaywallCacheEntry.serializer(), it) }
        } catch (cause: Exception) {
            onError(key, cause)
            null
        } ?: return null
        memory[key] = entry
        return entry
    }

    fun put(projectKey: String, identifier: String, response: PaywallResponse) {
        val key = key(projectKey, identifier)
        val entry = PaywallCacheEntry(projectKey, identifier, System.currentTimeMillis(), response)
        memory[key] = entry
        storeCall(key) { cacheStore.write(key, json.encodeToString(PaywallCacheEntry.serializer(), entry)) }
    }

    fun invalidate(projectKey: String, identifier: String) {
        val key = key(projectKey, identifier)
        memory.remove(key)
        storeCall(key) { cacheStore.remove(key) }
    }

    fun invalidateAll() {
        memory.clear()
        storeCall("*") { cacheStore.clear() }
    }

    private fun storeCall(key: String, block: () -> Unit) {
        try {
            block()
        } catch (cause: Exception) {
            onError(key, cause)
        }
    }
}
