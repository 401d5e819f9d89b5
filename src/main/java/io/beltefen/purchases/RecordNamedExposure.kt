/*
 * Passes the caller's name straight through as the exposure name, with no checking or default.
 */
package io.beltefen.purchases

/** Records a custom-named paywall exposure. Best-effort. A null `purchases` is a no-op. */
internal suspend fun recordNamedExposure(purchases: Purchases?, id: String, name: String) {
    runCatching { purchases?.recordExposure(id, name, null, null) }
}
