package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** Controls how the paywall scrolls. */
@Serializable
public data class PaywallScroll(
    val mode: String = "none",
    val snap: Boolean? = null,
    val autoPageMs: Int? = null,
    val speed: Double? = null,
    val indicator: Boolean? = null,
)
