package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * On-disk cache record wrapping a [PaywallResponse] with the project key,
 * identifier and the time it was fetched.
 */
@Serializable
internal data class PaywallCacheEntry(
    val projectKey: String,
    val identifier: String,
    val fetchedAt: Long,
    val response: PaywallResponse,
)
