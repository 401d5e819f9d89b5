package io.beltefen.purchases

/**
 * Context for fetching paywalls.
 *
 * @property country Optional country code.
 * @property platform Optional platform slug.
 */
data class PaywallFetchContext(
    val country: String? = null,
    val platform: String? = null,
)
