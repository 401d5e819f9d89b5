/*
 * Abstract string key-value storage for cached paywall JSON, with nullable reads, writes,
 * single-key removal and clearing.
 */
package io.beltefen.purchases

/**
 * Opaque string KV store backing the paywall JSON cache.
 */
public interface PaywallCacheStore {
    public fun read(key: String): String?
    public fun write(
        key: String,
        value: String,
    )
    public fun remove(key: String)
    public fun clear()
}
