/*
 * Holds one paywall element's layout and appearance settings as a kotlinx-serializable value: size
 * limits, spacing, backgrounds, borders, text styling and positioning. Every property is nullable
 * and defaults to null, so a style decoded from data that omits a key leaves that setting unset
 * instead of failing.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Width, height, padding, margin and cornerRadius are read and written through their own
 * serializers rather than generated ones, while enum-like settings such as alignSelf or textAlign
 * are kept as plain strings.
 */
@Serializable
data class PaywallStyle(
    @Serializable(with = PaywallSizeSerializer::class)
    val width: PaywallSize? = null,
    @Serializable(with = PaywallSizeSerializer::class)
    val height: PaywallSize? = null,
    val minWidth: Double? = null,
    val maxWidth: Double? = null,
    val minHeight: Double? = null,
    val maxHeight: Double? = null,
    val grow: Double? = null,
    val alignSelf: String? = null,
    @Serializable(with = PaywallEdgesSerializer::class)
    val padding: PaywallEdges? = null,
    @Serializable(with = PaywallEdgesSerializer::class)
    val margin: PaywallEdges? = null,
    val background: String? = null,
    val backgroundGradient: PaywallGradient? = null,
    val backgroundImage: PaywallBackgroundImage? = null,
    val backgroundVideo: PaywallBackgroundVideo? = null,
    val backgroundLottie: PaywallBackgroundLottie? = null,
    val useThemeBackground: Boolean? = null,
    @Serializable(with = PaywallCornersSerializer::class)
    val cornerRadius: PaywallCorners? = null,
    val border: PaywallBorder? = null,
    val shadow: PaywallShadow? = null,
    val opacity: Double? = null,
    val clip: Boolean? = null,
    val fontFamily: String? = null,
    val fontSize: Double? = null,
    val fontWeight: String? = null,
    val lineHeight: Double? = null,
    val letterSpacing: Double? = null,
    val color: String? = null,
    val textAlign: String? = null,
    val textTransform: String? = null,
    val position: String? = null,
    val top: Double? = null,
    val right: Double? = null,
    val bottom: Double? = null,
    val left: Double? = null,
    val zIndex: Double? = null,
    val safeArea: Boolean? = null,
)
