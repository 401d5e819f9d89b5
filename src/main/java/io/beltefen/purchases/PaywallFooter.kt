package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Footer copy block. Contains links and restore text.
 * @property restoreText Restore text
 * @property termsUrl URL to Terms of Service
 * @property privacyUrl URL to Privacy Policy
 */
@Serializable
data class PaywallFooter(
    val restoreText: String? = null,
    val termsUrl: String? = null,
    val privacyUrl: String? = null
)
