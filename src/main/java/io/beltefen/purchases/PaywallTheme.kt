/*
 * Holds a paywall's visual settings as a serializable value: three colors with fixed defaults,
 * plus optional styling fields that stay null unless set. mergedWith layers a second theme over
 * this one, field by field, and returns a new theme without changing either input.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing key takes the declared default, so an absent color becomes the default
 * hex string rather than null.
 */
@Serializable
data class PaywallTheme(
    val primaryColor: String = "#5b5bd6",
    val background: String = "#0a0a0a",
    val textColor: String = "#fafafa",
    val ctaTextColor: String? = null,
    val cardBackground: String? = null,
    val backgroundType: String? = null,
    val backgroundGradient: PaywallGradient? = null,
    val backgroundImage: PaywallBackgroundImage? = null,
    val backgroundVideo: PaywallBackgroundVideo? = null,
    val backgroundLottie: PaywallBackgroundLottie? = null,
    val cardBorderRadius: Double? = null,
    val buttonBorderRadius: Double? = null,
    val fontFamily: String? = null,
    val titleSize: Double? = null,
    val titleWeight: String? = null,
    val subtitleSize: Double? = null,
    val bodySize: Double? = null,
) {
    /**
     * For example, a base primaryColor "#ff0000" merged with an override holding "#5b5bd6" keeps
     * "#ff0000". An override therefore cannot choose a default color over a non-default base one.
     * Nested background objects are taken whole, not merged inside.
     */
    fun mergedWith(override: PaywallTheme?): PaywallTheme {
        // A null override returns this same instance rather than a copy.
        if (override == null) return this
        // Override colors equal to the defaults are treated as unset; null fields fall back to this theme.
        return PaywallTheme(
            primaryColor = override.primaryColor.takeIf { it != "#5b5bd6" } ?: primaryColor,
            background = override.background.takeIf { it != "#0a0a0a" } ?: background,
            textColor = override.textColor.takeIf { it != "#fafafa" } ?: textColor,
            ctaTextColor = override.ctaTextColor ?: ctaTextColor,
            cardBackground = override.cardBackground ?: cardBackground,
            backgroundType = override.backgroundType ?: backgroundType,
            backgroundGradient = override.backgroundGradient ?: backgroundGradient,
            backgroundImage = override.backgroundImage ?: backgroundImage,
            backgroundVideo = override.backgroundVideo ?: backgroundVideo,
            backgroundLottie = override.backgroundLottie ?: backgroundLottie,
            cardBorderRadius = override.cardBorderRadius ?: cardBorderRadius,
            buttonBorderRadius = override.buttonBorderRadius ?: buttonBorderRadius,
            fontFamily = override.fontFamily ?: fontFamily,
            titleSize = override.titleSize ?: titleSize,
            titleWeight = override.titleWeight ?: titleWeight,
            subtitleSize = override.subtitleSize ?: subtitleSize,
            bodySize = override.bodySize ?: bodySize,
        )
    }
}
