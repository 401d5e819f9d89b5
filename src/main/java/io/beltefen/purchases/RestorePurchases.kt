package io.beltefen.purchases

/** Restore purchases, swallowing errors. Best-effort. */
internal suspend fun restorePurchases(purchases: Purchases) { runCatching { purchases.restore() } }
