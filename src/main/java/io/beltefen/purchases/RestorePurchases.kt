package io.beltefen.purchases

/** Restore purchases, swallowing errors. Best-effort. */
internal suspend fun restorePurchases(p: Purchases) { runCatching { p.restore() } }
