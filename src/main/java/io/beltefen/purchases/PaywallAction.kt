package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Action attached to a paywall element.
 *
 * @property type The action type
 * @property productId Product identifier
 * @property url Target URL
 * @property pageId Target page identifier
 * @property name Custom action name
 */
@Serializable
data class PaywallAction(
    val type: String = "",
    val productId: String? = null,
    val url: String? = null,
    val pageId: String? = null,
    val name: String? = null,
)
