/*
 * These are compile-time string constants, so a layout value can be compared against them directly
 * or used in annotations.
 */
package io.beltefen.purchases

/**
 * String identifiers of the built-in paywall layouts.
 */
object PaywallLayout {
    const val VERTICAL_FEATURES = "vertical-features"
    const val HORIZONTAL_PRODUCTS = "horizontal-products"
    const val COMPARISON_TABLE = "comparison-table"
    const val MINIMAL = "minimal"
    const val HERO_IMAGE = "hero-image"
}
