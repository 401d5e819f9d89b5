/*
 * Holds three optional strings that kotlinx.serialization decodes to null when a key is absent.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class PaywallUrgency(
    val bannerText: String? = null,
    val endsAt: String? = null,
    val tone: String? = null,
)
