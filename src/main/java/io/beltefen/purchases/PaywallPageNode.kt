/*
 * Holds one serializable paywall page: an id, an optional name and theme override, and a root node
 * tree encoded through a custom serializer.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallPageNode(
    val id: String = "",
    val name: String? = null,
    @Serializable(with = PaywallNodeSerializer::class)
    val root: PaywallNode = emptyRootStack(),
    val themeOverride: PaywallThemeOverride? = null,
)
