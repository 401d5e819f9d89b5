/*
 * Reports a paywall id to Purchases under the fixed exposure name purchased, with both trailing
 * arguments null.
 */
package io.beltefen.purchases

/** Records a `purchased` exposure for the paywall. Best-effort. A null `purchases` is a no-op. */
internal suspend fun recordPurchasedExposure(purchases: Purchases?, id: String) {
    runCatching { purchases?.recordExposure(id, "purchased", null, null) }
}
