/*
 * Carries one render pass's inputs for the paywall renderers. tr feeds tree variables, the
 * selected product's tokens and theme tokens to PaywallTreeSupport.interpolate, so changing
 * boundProduct or selectedProductId changes what tokens resolve to.
 */
package io.beltefen.purchases

/**
 * Render state shared by the paywall renderers: the tree, theme, user state,
 * current selection and action callback, plus the data used for `{{token}}`
 * interpolation.
 */
internal data class RenderContext(
    val tree: PaywallTree,
    val theme: PaywallTheme,
    val userContext: PaywallUserContext?,
    val isSubscribed: Boolean?,
    val locale: String?,
    val selectedProductId: String?,
    val onAction: (PaywallAction) -> Unit,
    /**
     * An explicitly bound product. When non-null it takes precedence over
     * `selectedProductId` for `selectedProduct` and token interpolation.
     */
    val boundProduct: PaywallProduct? = null,
) {
    /**
     * The bound product wins; otherwise this is the first product whose identifier equals
     * selectedProductId, or null when none matches.
     */
    val selectedProduct: PaywallProduct?
        get() = boundProduct ?: tree.products.firstOrNull { it.identifier == selectedProductId }

    /** Resolves `{{tokens}}` to literals for the current selection. */
    fun tr(text: String?): String = PaywallTreeSupport.interpolate(
        text,
        tree.variables,
        PaywallTreeSupport.productTokens(selectedProduct),
        PaywallTreeSupport.themeTokens(theme),
    )
}
