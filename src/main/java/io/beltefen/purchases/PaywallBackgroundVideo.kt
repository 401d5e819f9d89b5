package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** Paywall video-background config. */
@Serializable
data class PaywallBackgroundVideo(
    val url: String,
    val posterUrl: String? = null,
    val loop: Boolean? = null,
    val muted: Boolean? = null,
    val overlay: String? = null,
)
