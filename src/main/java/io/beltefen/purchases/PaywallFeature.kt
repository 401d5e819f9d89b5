package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** A feature bullet: an icon name and its text. */
@Serializable
public data class PaywallFeature(
    val icon: String = "check",
    val text: String = "",
)
