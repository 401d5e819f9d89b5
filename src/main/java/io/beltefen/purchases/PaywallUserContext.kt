/*
 * Bundles optional user attributes, each defaulting to null, so callers pass only the ones they
 * know.
 */
package io.beltefen.purchases

public data class PaywallUserContext(
    val isNewUser: Boolean? = null,
    val hasUsedTrial: Boolean? = null,
    val country: String? = null,
    val platform: String? = null,
    val daysSinceInstall: Int? = null,
)
