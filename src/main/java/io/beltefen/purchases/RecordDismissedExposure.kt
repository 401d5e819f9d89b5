/*
 * Works like the purchased recorder, except the exposure name is fixed to dismissed.
 */
package io.beltefen.purchases

/** Records a `dismissed` exposure for the paywall. Best-effort. A null `purchases` is a no-op. */
internal suspend fun recordDismissedExposure(purchases: Purchases?, id: String) {
    runCatching { purchases?.recordExposure(id, "dismissed", null, null) }
}
