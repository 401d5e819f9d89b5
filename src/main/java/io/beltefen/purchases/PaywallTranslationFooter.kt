/*
 * Serializable paywall footer text; restoreText is null when not supplied.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTranslationFooter(
    val restoreText: String? = null,
)
