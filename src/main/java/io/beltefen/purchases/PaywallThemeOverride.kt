/*
 * Holds a serializable partial paywall theme whose set fields replace the matching fields of a
 * full PaywallTheme. applyTo builds the result with copy, so the base theme object itself is not
 * modified, and each field falls back to the base through the elvis operator. Because null means
 * "inherit", an override can replace a base value but can never clear it to null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Partial theme override.
 * Any null field inherits from the base theme passed to [applyTo].
 */
@Serializable
data class PaywallThemeOverride(
    val primaryColor: String? = null,
    val background: String? = null,
    val textColor: String? = null,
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
     * Nested values such as backgroundGradient are swapped whole, never merged field by field. For
     * example, an override with only titleSize = 28.0 returns the base theme with just titleSize
     * changed, and an all-null override returns a copy equal to the base.
     */
    fun applyTo(base: PaywallTheme): PaywallTheme = base.copy(
        primaryColor = primaryColor ?: base.primaryColor,
        background = background ?: base.background,
        textColor = textColor ?: base.textColor,
        ctaTextColor = ctaTextColor ?: base.ctaTextColor,
        cardBackground = cardBackground ?: base.cardBackground,
        backgroundType = backgroundType ?: base.backgroundType,
        backgroundGradient = backgroundGradient ?: base.backgroundGradient,
        backgroundImage = backgroundImage ?: base.backgroundImage,
        backgroundVideo = backgroundVideo ?: base.backgroundVideo,
        backgroundLottie = backgroundLottie ?: base.backgroundLottie,
        cardBorderRadius = cardBorderRadius ?: base.cardBorderRadius,
        buttonBorderRadius = buttonBorderRadius ?: base.buttonBorderRadius,
        fontFamily = fontFamily ?: base.fontFamily,
        titleSize = titleSize ?: base.titleSize,
        titleWeight = titleWeight ?: base.titleWeight,
        subtitleSize = subtitleSize ?: base.subtitleSize,
        bodySize = bodySize ?: base.bodySize,
    )
}
