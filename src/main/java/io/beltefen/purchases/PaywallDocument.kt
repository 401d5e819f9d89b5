/*
 * Holds a whole paywall as one value that kotlinx.serialization can decode or encode, and every
 * field has a default, so keys missing from the input fall back to a vertical-features layout and
 * empty lists.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Required sections default to fresh instances of their own types, while optional ones such as
 * darkTheme, tabs, pages and translations stay null unless the input supplies them.
 */
@Serializable
data class PaywallDocument(
    val version: Int = 1,
    val layout: String = "vertical-features",
    val theme: PaywallTheme = PaywallTheme(),
    val darkTheme: PaywallThemeOverride? = null,
    val header: PaywallHeader = PaywallHeader(),
    val features: List<PaywallFeature> = emptyList(),
    val products: List<PaywallProduct> = emptyList(),
    val cta: PaywallCta = PaywallCta(),
    val footer: PaywallFooter = PaywallFooter(),
    val visibility: PaywallVisibility? = null,
    val socialProof: PaywallSocialProof? = null,
    val urgency: PaywallUrgency? = null,
    val animations: PaywallAnimations? = null,
    val tabs: PaywallTabs? = null,
    val freeTrialToggle: PaywallFreeTrialToggle? = null,
    val timeline: PaywallTimeline? = null,
    val pages: List<PaywallPage>? = null,
    val translations: Map<String, PaywallTranslation>? = null
)
