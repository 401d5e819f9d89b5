package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Top-level paywall tree payload.
 */
@Serializable
public data class PaywallTree(
    val version: Int = 2,
    val theme: PaywallTheme = PaywallTheme(),
    val darkTheme: PaywallThemeOverride? = null,
    val variables: Map<String, String>? = null,
    /** Root node, decoded with [PaywallNodeSerializer]. */
    @Serializable(with = PaywallNodeSerializer::class)
    val root: PaywallNode = emptyRootStack(),
    val products: List<PaywallProduct> = emptyList(),
    val pages: List<PaywallPageNode>? = null,
    val translations: Map<String, Map<String, PaywallTreeTranslationEntry>>? = null,
)
